/*
 * Decodes one calendar month and answers per-day lookups by string key, returning empty defaults
 * for days absent from the maps.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * A month of the calendar: its day grid, the boats, per-day state and the
 * outings of each day, all keyed by day.
 */
@Serializable
data class CalendarMonthResponse(
    val month: String,
    val monthLabel: String,
    val today: String,
    val grid: List<String>,
    val boats: List<CalendarBoat> = emptyList(),
    val days: Map<String, CalendarDay> = emptyMap(),
    val outings: Map<String, List<CalendarOuting>> = emptyMap()
) {
    /**
     * Absent keys get a fresh default CalendarDay, never null.
     */
    fun day(key: String): CalendarDay = days[key] ?: CalendarDay()
    fun outingsOn(key: String): List<CalendarOuting> = outings[key].orEmpty()
    // Day keys are compared as plain strings.
    fun isPast(key: String) = key < today
    /**
     * Membership is a prefix test on the key string.
     */
    fun inMonth(key: String) = key.startsWith(month)
}
