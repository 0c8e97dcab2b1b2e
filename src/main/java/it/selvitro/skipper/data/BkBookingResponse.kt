/*
 * Serializable wrapper that decodes a single required DepartureBooking from the booking field.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkBookingResponse(
    val booking: DepartureBooking,
)
