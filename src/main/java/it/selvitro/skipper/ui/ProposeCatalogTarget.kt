/*
 * Pairs a proposal's catalog level with an optional item it starts from; each level carries the
 * string used on the wire.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CatalogItem

/** Catalog level a proposal targets: the kind plus an optional item it starts from. */
data class ProposeCatalogTarget(val kind: Kind, val from: CatalogItem? = null) {
    enum class Kind(val wire: String) { Departure("departure"), Destination("destination") }
}
