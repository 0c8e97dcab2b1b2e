/*
 * Builds the planning view's dialogs: a choice between two kinds of new outing, a date picker, and
 * a weekday search helper. NewOutingDialog turns a lane, an optional slot and an optional date
 * into a prefill object and hands it to one of its two callbacks. PlanningDateDialog converts
 * dates to UTC millis for the picker and back again on confirm.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatLane
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
private fun MoveOptionRow(text: String, onClick: () -> Unit) {
    // Padding is applied after the clickable modifier, so the padded area is part of the tap
    // target.
    Text(
        text,
        style = TextStyle(color = BkColor.ink, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
        modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onClick).padding(horizontal = 18.dp, vertical = 14.dp),
    )
}

@Composable
fun NewOutingDialog(
    lane: BoatLane,
    slot: Int?,
    date: String?,
    onDismiss: () -> Unit,
    onNewExternal: (ExtPrefill) -> Unit,
    onNewCharter: (CharterPrefill) -> Unit,
) {
    // A null slot drops the time from the title and leaves the start and format prefills null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nuova uscita su ${lane.name}" + if (slot != null) " · dalle ${slotLabel(slot)}" else "") },
        text = { Text("Scegli il tipo di uscita da programmare.") },
        confirmButton = {
            TextButton(
                onClick = {
                    onNewCharter(CharterPrefill(lane.boatId, date, slot?.let { charterFormatForHour(it / 2) }))
                },
            ) { Text("Formula barca") }
        },
        dismissButton = {
            TextButton(
                onClick = { onNewExternal(ExtPrefill(lane.boatId, date, start = slot?.let { slotLabel(it) })) },
            ) { Text("Uscita base") }
        },
    )
}

/**
 * Date picker for the planning view. The picker works in UTC millis; confirming
 * converts the selection back to a [LocalDate] and passes it to `onPick`.
 */
@Composable
fun PlanningDateDialog(
    initial: LocalDate,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    // Using UTC midnight lets the picker's UTC millis land on the same calendar day as initial.
    val state = rememberDatePickerState(
        initialSelectedDateMillis =
            initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // Unlike the picker's selection, today is taken in SKIPPER_ROME_ZONE rather than UTC.
    val today = LocalDate.now(SKIPPER_ROME_ZONE)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { millis ->
                    onPick(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                }
            }) { Text("Conferma") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annulla") }
        },
        content = {
            PlanningDateDialogBody(state, today, onPick, this)
        },
    )
}

/** First day strictly after [start] that falls on [day]. */
private fun PlanningDateDialogNext(start: LocalDate, day: DayOfWeek): LocalDate {
    // The search starts the day after start, so a start already on that weekday yields the date
    // seven days later. The loop ends within seven steps.
    var d = start.plusDays(1)
    while (d.dayOfWeek != day) d = d.plusDays(1)
    return d
}
