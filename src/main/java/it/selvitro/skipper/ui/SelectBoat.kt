/*
 * Passes the chosen boat selection straight to the calendar state's select.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection

internal suspend fun selectBoat(state: CalendarState, selection: BoatSelection) {
    state.select(selection)
}
