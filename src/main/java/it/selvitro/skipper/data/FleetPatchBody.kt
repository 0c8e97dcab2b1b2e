/*
 * Serializable patch body where every field defaults to null, so callers set only the fields they
 * send.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FleetPatchBody(
    val bookingMode: String? = null,
    val fuelLpnm: Double? = null,
    val charterSlots: Map<String, CharterSlotWindow>? = null,
    val images: List<String>? = null,
)
