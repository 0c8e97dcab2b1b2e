/*
 * Describes one calendar day as serializable data; every field has a default, so absent keys
 * decode to an open, empty day.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Defaults also let callers build a day by naming only the fields that differ.
 */
@Serializable
data class CalendarDay(
    val state: String = "free",
    val outings: Int = 0,
    val waiting: Int = 0,
    val closed: Boolean = false,
    val weather: CalendarWeather? = null,
    val dots: List<String> = emptyList(),
    val note: String? = null,
)
