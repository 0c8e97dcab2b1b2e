/*
 * Serializable weather figures; every field defaults to null, so a payload may omit any of them.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class WeatherSummary(
    val windMaxKn: Double? = null,
    val gustMaxKn: Double? = null,
    val waveMaxM: Double? = null,
    val assessment: String? = null,
)
