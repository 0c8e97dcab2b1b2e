/*
 * Serializable record of one upcoming departure.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to null or zero; only id, kind and title are required.
 */
@Serializable
data class NextDeparture(
    val id: String,
    val kind: String,
    val title: String,
    val date: String? = null,
    val slotTime: String? = null,
    val boatName: String? = null,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val charterFormatLabel: String? = null,
)
