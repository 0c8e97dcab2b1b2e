/*
 * The boat of a seat departure: name, photo and seat count.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class DepartureBoat(
    val name: String,
    val imageUrl: String? = null,
    val maxGuests: Int = 0,
)
