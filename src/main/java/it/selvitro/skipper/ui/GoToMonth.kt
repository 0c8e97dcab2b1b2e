/*
 * Passes delta unchanged to the calendar state's goMonth.
 */
package it.selvitro.skipper.ui

internal suspend fun goToMonth(state: CalendarState, delta: Int) {
    state.goMonth(delta)
}
