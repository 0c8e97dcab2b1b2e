/*
 * Plain serializable record describing one scheduled item: identity, kind, title, optional slot,
 * boat, labels and seat counts.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, defaulted properties may be absent from decoded input, becoming null
 * or zero.
 */
@Serializable
data class TodayDeparture(
    val id: String,
    val kind: String,
    val title: String,
    val slotTime: String? = null,
    val boatName: String? = null,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val charterFormatLabel: String? = null,
    val externalLabel: String? = null,
)
