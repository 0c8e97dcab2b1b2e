/*
 * Closes or reopens one day for the selected boats, then invalidates the state and notifies the
 * caller.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.SkipperApi

internal suspend fun toggleDayResult(
    close: Boolean,
    api: SkipperApi,
    state: CalendarState,
    day: String,
    onMutated: () -> Unit,
): ClosuresMutation {
    // close picks which API call runs; both get the current selection and the day twice.
    val result =
        if (close) api.closeBoats(state.selection, day, day) else api.reopenBoats(state.selection, day, day)
    // The closures changed: invalidate the state and flag the mutation as our own.
    state.invalidate()
    state.ownMutation = true
    // Runs only after the invalidate and the flag are set, before the result is returned.
    onMutated()
    return result
}
