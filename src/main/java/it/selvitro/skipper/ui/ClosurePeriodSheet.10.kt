/*
 * Shows a modal date picker for one end of a closure period and allows only dates that keep the
 * period valid. The From end starts at state.today. The To end starts at state.from and ends no
 * later than state.latestTo. ClosureDays turns these bounds into epoch millis for a
 * SelectableDates filter. Confirming turns the chosen millis back into a string for onPick, and
 * cancelling calls onDismiss.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import java.time.LocalDate

// ── Date picker ─────────────────────────────────────────────────────────────

@Composable
private fun ClosureDatePickerDialog(
    target: DateTarget,
    state: ClosureFormState,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Limiti selezionabili: da minDay fino a maxDay (solo per "Al").
    val minDay = if (target == DateTarget.From) state.today else state.from
    // Only the To end gets an upper bound, so for From any date on or after minDay passes.
    val maxDay = if (target == DateTarget.To) state.latestTo else null
    // If minDay cannot be converted, the lower bound drops to 0L and every date from the epoch on
    // is selectable.
    val minMillis = ClosureDays.toMillis(minDay) ?: 0L
    val maxMillis = maxDay?.let(ClosureDays::toMillis)

    val initial = when (target) {
        DateTarget.From -> state.from
        DateTarget.To -> state.to
    }
    val initialMillis = initial?.let(ClosureDays::toMillis)

    // The year list starts at minDay's year, or at the current year when parsing fails, and spans
    // three years.
    val nowYear = ClosureDays.parse(minDay)?.year ?: LocalDate.now().year
    // The initial selection is clamped to the lower bound, so a stored To earlier than From opens
    // on minMillis instead.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = maxOf(initialMillis ?: minMillis, minMillis),
        yearRange = nowYear..(nowYear + 2),
        selectableDates = object : SelectableDates {
            // Both bounds are inclusive, so minDay and maxDay themselves can be picked.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                utcTimeMillis >= minMillis &&
                    (maxMillis == null || utcTimeMillis <= maxMillis)

            // This applies the same bounds at year level so the year list hides years with no
            // selectable day.
            override fun isSelectableYear(year: Int): Boolean {
                if (year < nowYear) return false
                val maxYear = maxDay?.let { ClosureDays.parse(it)?.year }
                return maxYear == null || year <= maxYear
            }
        },
    )

    // The OK button is enabled only while a date is selected, so onPick always receives a
    // converted value.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    pickerState.selectedDateMillis?.let { onPick(ClosureDays.fromMillis(it)) }
                },
                enabled = pickerState.selectedDateMillis != null,
                modifier = Modifier.testTag("closure-date-confirm"),
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annulla") }
        },
    ) {
        DatePicker(
            state = pickerState,
            title = {
                Text(
                    if (target == DateTarget.From) "Dal" else "Al",
                    modifier = Modifier.padding(start = 24.dp, top = 16.dp),
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
                )
            },
            showModeToggle = false,
        )
    }
}

private fun setDateTarget(target: MutableState<DateTarget?>, value: DateTarget) {
    target.value = value
}
