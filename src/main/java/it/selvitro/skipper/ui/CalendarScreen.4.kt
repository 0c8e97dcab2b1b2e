/*
 * Builds the calendar screen's Compose pieces around a shared CalendarState. MonthCard, DayPanel
 * and a top bar of bordered icon buttons are wired to that state. Small helpers launch coroutines
 * on a caller-supplied scope to apply a boat selection or refresh the calendar. MonthCard writes
 * selectedDay directly, while month navigation and booking moves run as coroutines. After a
 * booking move, the panel's shared MutableState values are reset.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Passa il giorno selezionato alla callback
private fun withSelectedDay(onDay: (String) -> Unit, state: CalendarState) {
    // Reads selectedDay at call time, so the callback gets whichever day is current when it runs.
    onDay(state.selectedDay)
}

/**
 * The launched job is not returned, so callers cannot wait for or cancel the selection.
 */
private fun selectBoat(scope: CoroutineScope, state: CalendarState, boat: BoatSelection) {
    scope.launch { applyBoatSelection(state, boat) }
}

/**
 * Fire-and-forget like selectBoat, and refreshCalendar runs on the given scope.
 */
private fun reloadCalendar(scope: CoroutineScope, state: CalendarState) {
    scope.launch { refreshCalendar(state) }
}

/**
 * Day taps update s.selectedDay synchronously, while a month change passes its number n to
 * loadMonth inside a new coroutine.
 */
@Composable
private fun CalendarContent(
    cal: CalendarMonthResponse,
    s: CalendarState,
    scope: CoroutineScope,
    modifier: Modifier,
) {
    // ── Calendario del mese ──
    MonthCard(
        cal,
        s.selectedDay,
        s.loading,
        { s.selectedDay = it },
        { n -> scope.launch { loadMonth(s, n) } },
        modifier,
    )
}

@Composable
private fun DayCardContent(
    api: SkipperApi,
    cal: CalendarMonthResponse,
    s: CalendarState,
    onDaySelected: (String) -> Unit,
    onMonthChanged: (Int) -> Unit,
    onBoatSelected: (BoatSelection) -> Unit,
    scope: CoroutineScope,
    onNewBooking: () -> Unit,
    periodHeld: MutableState<Boolean>,
    expandedId: MutableState<String?>,
    modifier: Modifier,
) {
    // Reading periodHeld.value during composition means a change to that state recomposes the
    // panel with the new open flag.
    val open = periodHeld.value
    // Passed to DayPanel as a function reference, taking the booking id and the target day.
    fun onDayAction(id: String, day: String) {
        // onNewBooking runs only after moveBooking returns, and periodHeld and expandedId are
        // reset only after that. If moveBooking throws, none of those later steps run.
        scope.launch {
            moveBooking(api, s, id, day)
            onNewBooking()
            periodHeld.value = false
            expandedId.value = null
        }
    }
    // ── Uscite del giorno ──
    DayPanel(
        api,
        cal,
        s.selectedDay,
        open,
        onDaySelected,
        onMonthChanged,
        onBoatSelected,
        ::onDayAction,
        modifier,
    )
}

/**
 * The back and close-period buttons are always shown, and the add button appears only when showNew
 * is true.
 */
@Composable
private fun CalendarBar(
    showNew: Boolean,
    onBack: () -> Unit,
    onClosures: () -> Unit,
    onNew: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarIcon(Icons.Filled.ChevronLeft, "Indietro", "appbar-back-button", onBack)
        // weight(1f) lets the title take the leftover width, keeping the trailing icons at the
        // right edge, and long text is cut to one ellipsized line.
        Text(
            "Calendario",
            modifier = Modifier.weight(1f).semantics { heading() },
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.24).sp,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Chiudi un periodo
        BarIcon(Icons.Filled.EventBusy, "Chiudi un periodo", "cal-close-period", onClosures)
        if (showNew) {
            BarIcon(Icons.Filled.Add, "Nuova uscita", "cal-bar-new", onNew)
        }
    }
}

/**
 * clip comes before background so the fill follows the 12dp rounded corners. The label is set on
 * the Box's semantics, so accessibility services read it once for the whole button.
 */
@Composable
private fun BarIcon(icon: ImageVector, label: String, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line, shape)
            .calTap(onClick = onClick)
            .semantics { contentDescription = label }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The Icon's contentDescription is null because the enclosing Box already carries the
        // label.
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = BkColor.ink)
    }
}
