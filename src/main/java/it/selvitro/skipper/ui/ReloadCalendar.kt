/*
 * Forces a calendar load, skipping the invalidate and refreshing flag that refreshCalendar adds.
 */
package it.selvitro.skipper.ui

internal suspend fun reloadCalendar(state: CalendarState) {
    state.load(force = true)
}
