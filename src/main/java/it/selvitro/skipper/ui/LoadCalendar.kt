/*
 * Loads the calendar without force, unlike reloadCalendar and refreshCalendar.
 */
package it.selvitro.skipper.ui

internal suspend fun loadCalendar(state: CalendarState) {
    state.load()
}
