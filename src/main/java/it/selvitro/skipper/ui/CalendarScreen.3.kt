/*
 * Renders the calendar screen's scrolling body inside a box. If a month is loaded it shows the
 * calendar bar, the boat chips, the bookings pane and the actions pane. Otherwise it shows a
 * spinner while loading, or an empty state with a retry button. A loaded month in state.current is
 * checked before the loading flag, so existing data stays on screen during a reload. Callbacks,
 * the coroutine scope and the dialog and sheet flags are passed unchanged to the helper panes.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.skipper.data.SkipperApi
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Content of the calendar screen's pull-to-refresh box: the calendar bar, the boat chips, the
// booking and action panes, and the loading and empty states. It uses these members declared
// elsewhere in this file:
//   private fun invokeCalendarChange(function: (CalendarState) -> Unit, state: CalendarState)
//   private fun selectBoat(scope: CoroutineScope, state: CalendarState, s: BoatSelection)
//   private fun bookingsPane(response: CalendarMonthResponse, state: CalendarState, scope: CoroutineScope, m: Modifier)
//   private fun actionsPane(...)
//   private fun retryLoad(scope: CoroutineScope, state: CalendarState)
//   private fun CalendarBar(z: Boolean, onPrevious: () -> Unit, onPickMonth: () -> Unit, onToday: () -> Unit)
//   private fun BoatChips(list: List<CalendarBoat>, selection: BoatSelection, onSelect: (BoatSelection) -> Unit)

@Composable
private fun BoxScope.CalendarScreenContent(
    f: Dp,
    state: CalendarState,
    onPrevious: () -> Unit,
    onCalendarChange: (CalendarState) -> Unit,
    scope: CoroutineScope,
    wide: Boolean,
    showPicker: MutableState<Boolean>,
    api: SkipperApi,
    onBoatSelected: (bookingId: String) -> Unit,
    onDaySelected: (day: LocalDate) -> Unit,
    onDismiss: () -> Unit,
    dialogState: MutableState<Boolean>,
    sheetState: MutableState<Boolean>,
) {
    // The bottom padding is f plus 40 dp, so it grows with f. For example, f = 56 dp gives 96 dp
    // of bottom space after the last item.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 8.dp, bottom = f + 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The first argument is false only when isPast returns exactly true. If current is null,
        // the safe call yields null, and null != true is true, so the bar gets true.
        CalendarBar(
            state.current?.isPast(state.selectedDay) != true,
            onPrevious,
            { showPicker.value = true },
            { invokeCalendarChange(onCalendarChange, state) },
        )

        // Copying the value into a local lets the compiler smart-cast it to non-null inside the
        // branch, which it can't do for a property read.
        val current = state.current
        if (current != null) {
            // Boat chips only make sense when there is more than one boat to choose from
            if (current.boats.size > 1) {
                BoatChips(current.boats, state.selection, { selection -> selectBoat(scope, state, selection) })
            }
            // Both panes are wrapped as composable lambdas, so the same calls serve both layouts
            // and only the modifier changes.
            val bookings: @Composable (Modifier) -> Unit = { modifier ->
                bookingsPane(current, state, scope, modifier)
            }
            val actions: @Composable (Modifier) -> Unit = { modifier ->
                actionsPane(
                    api,
                    current,
                    state,
                    onBoatSelected,
                    onDaySelected,
                    onCalendarChange,
                    scope,
                    onDismiss,
                    dialogState,
                    sheetState,
                    modifier,
                )
            }
            if (wide) {
                // Side by side on wide layouts, stacked otherwise
                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight splits the row evenly, and widthIn then caps the bookings pane. On a
                    // 1000 dp row, each pane gets (1000 − 20) / 2 = 490 dp, so bookings is clamped
                    // to 440 dp and actions keeps 490 dp.
                    bookings(Modifier.widthIn(max = 440.dp).weight(1f))
                    actions(Modifier.weight(1f))
                }
            } else {
                // In the narrow layout, bookings sits above actions and both take the full column
                // width.
                bookings(Modifier.fillMaxWidth())
                actions(Modifier.fillMaxWidth())
            }
        } else if (state.loading) {
            // The 260 dp minimum height reserves vertical space and centres the spinner in it.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 260.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = BkColor.azure)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The state's error text is passed as the message. The title is fixed whatever
                // caused the load to fail.
                BkEmptyState(Icons.Filled.CalendarMonth, "Calendario non caricato", message = state.error)
                // The retry action goes through retryLoad with the same scope and state that the
                // rest of the screen uses.
                BkGhostButton(
                    "Riprova",
                    { retryLoad(scope, state) },
                    Modifier.padding(horizontal = 48.dp),
                    Icons.Filled.Refresh,
                )
            }
        }
    }
}
