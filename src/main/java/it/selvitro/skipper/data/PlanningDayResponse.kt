/*
 * Carries one day's boat planning: lanes, placed items, outsourced rows and an unassigned count.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only date is required; any other field left out takes the default shown here.
 */
@Serializable
data class PlanningDayResponse(
    val date: String,
    val slotMinutes: Int = 30,
    val lanes: List<BoatLane> = emptyList(),
    val items: List<BoatPlanningItem> = emptyList(),
    val unassignedCount: Int = 0,
    val outsourced: List<OutsourcedRow> = emptyList(),
)
