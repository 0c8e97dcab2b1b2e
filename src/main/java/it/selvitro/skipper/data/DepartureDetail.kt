/*
 * Holds one departure's date, boat, seat counts, bookings and per-seat prices as a
 * kotlinx-serializable record.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, so seats read as zero, bookings as empty
 * and prices as null.
 */
@Serializable
data class DepartureDetail(
    val key: String,
    val title: String,
    val date: String,
    val departureTime: String? = null,
    val durationMin: Int? = null,
    val boat: DepartureBoat,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val bookings: List<DepartureBooking> = emptyList(),
    val netPricePerSeat: Double? = null,
    val grossPricePerSeat: Double? = null
)
