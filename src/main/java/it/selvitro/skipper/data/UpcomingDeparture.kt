/*
 * Describes one upcoming departure, with its boat, time, seat counts and booking count, as a
 * serializable record.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only departureKey, since absent fields default to null or zero.
 */
@Serializable
data class UpcomingDeparture(
    val departureKey: String,
    val title: String? = null,
    val date: String? = null,
    val departureTime: String? = null,
    val boatId: String? = null,
    val boatName: String? = null,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val seatsFree: Int = 0,
    val bookingsCount: Int = 0,
    val status: String? = null
)
