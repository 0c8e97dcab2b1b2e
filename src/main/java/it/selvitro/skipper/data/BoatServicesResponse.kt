/*
 * Serializable payload pairing a date string with its boat services and outsourced rows; absent
 * lists decode as empty.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatServicesResponse(
    val date: String,
    val services: List<BoatPlanningItem> = emptyList(),
    val outsourced: List<OutsourcedRow> = emptyList()
)
