/*
 * Renders the date part of a closure-period form in Compose. Tapping a date field reports only
 * which end is being picked, through onPick, and the caller handles the picker. Each shortcut chip
 * passes its shortcut to the store's apply. The form is only read here, and changes come back
 * through the store or the caller.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkLabel

// Lays out the from and to date fields and a scrollable row of shortcut chips.
// A chip is shown as selected when its end date matches the form's end date.
@Composable
private fun DatesSection(
    store: ClosurePeriodStore,
    form: ClosureFormState,
    onPick: (DateTarget) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        BkLabel("Dal · al")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both fields use weight 1f, so they split the row width equally.
            DateField("Dal", form.from, "closure-from", Modifier.weight(1f), { onPick(DateTarget.From) })
            DateField("Al", form.to, "closure-to", Modifier.weight(1f), { onPick(DateTarget.To) })
        }
        // rememberScrollState keeps the chip row's scroll offset across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (shortcut in store.shortcuts) {
                // Selection compares only the end date, so two shortcuts with the same to value
                // would both show as selected.
                Chip(
                    shortcut.label,
                    form.to == shortcut.to,
                    "closure-shortcut-${shortcut.key}",
                    { store.apply(shortcut) },
                )
            }
        }
    }
}
