/*
 * Holds one day's weather for a named spot: coordinates, hourly entries and an optional summary.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys and absent hours become empty.
 */
@Serializable
data class WeatherDay(
    val date: String? = null,
    val spotName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hours: List<WeatherHour> = emptyList(),
    val summary: WeatherSummary? = null,
)
