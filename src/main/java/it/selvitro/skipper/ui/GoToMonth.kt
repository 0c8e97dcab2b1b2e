/*
 * Passes d unchanged to the calendar state's goMonth.
 */
package it.selvitro.skipper.ui

internal suspend fun goToMonth(state: CalendarState, d: Int) {
    state.goMonth(d)
}
