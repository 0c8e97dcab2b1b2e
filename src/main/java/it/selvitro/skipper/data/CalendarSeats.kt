/*
 * Serializable seat count pairing seats sold with the total available.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable data class CalendarSeats(val sold: Int, val total: Int)
