/*
 * Serializable list of the operator's tour products; a missing products field decodes as empty.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatProductsResponse(val products: List<BoatProductRow> = emptyList())
