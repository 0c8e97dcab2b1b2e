/*
 * Holds one boat's fleet data as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input lacking them still parses; only
 * boatId and name are required.
 */
@Serializable
data class FleetBoat(
    val boatId: String,
    val name: String,
    val maxGuests: Int = 0,
    val status: String? = null,
    val imageUrl: String? = null,
    val bookingMode: String = "private",
    val netPricePerSeat: Double? = null,
    val minSeatsPerBooking: Int = 1,
    val fuelLpnm: Double? = null,
    val formats: List<BoatFormat> = emptyList(),
    val itineraryHint: String? = null,
)
