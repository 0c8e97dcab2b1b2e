/*
 * A boat a tour can be priced on, as listed beside the tour detail.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatProductBoat(val id: String, val name: String)
