/*
 * Serializable boat lane; optional fields default to null, maxGuests to zero.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatLane(
    val boatId: String? = null,
    val name: String,
    val maxGuests: Int = 0,
    val status: String? = null,
    val imageUrl: String? = null
) {
    /**
     * Every lane with a null boatId gets the same "unassigned" id.
     */
    val id: String get() = boatId ?: "unassigned"
}
