/*
 * Serializable payload pairing a day span with upcoming departures.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as 7 days and no departures.
 */
@Serializable
data class UpcomingDeparturesResponse(
    val days: Int = 7,
    val departures: List<UpcomingDeparture> = emptyList(),
)
