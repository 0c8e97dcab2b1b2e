/*
 * Deserializable payload of departures, destinations and cells; any missing field decodes as an
 * empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoResponse(
    val departures: List<CatalogItem> = emptyList(),
    val destinations: List<CatalogItem> = emptyList(),
    val cells: List<ListinoCell> = emptyList(),
)
