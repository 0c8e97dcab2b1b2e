/*
 * Forces a calendar reload and keeps the refreshing flag true while invalidate and load run.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

internal suspend fun refreshCalendar(state: CalendarState, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    state.invalidate()
    state.load(force = true)
    refreshing.value = false
}
