/*
 * Serializable pair of an integer wind value and a sea description.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarWeather(val wind: Int, val sea: String)
