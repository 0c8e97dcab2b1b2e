/*
 * Two private composables for planning screens: content for a date dialog that puts shortcut chips
 * above a Material3 date picker, and the body of a pending request showing its title, boarding
 * line and optional guest contacts. A chip reports its date straight through onDateSelected and
 * does not change the picker state, so the caller decides what a chip tap does.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * The caller owns state and date, and every shortcut is computed from date rather than from the
 * picker's current selection.
 */
@Composable
private fun planningDateDialogContent(
    state: DatePickerState,
    date: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
) {
    Column {
        // Quick date shortcuts above the picker
        Row(
            modifier =
                Modifier
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each label is paired with a date derived from date: "Domani" is date plus one day
            // and "+7" is date plus seven days. Each pair becomes a clickable chip that passes its
            // date to onDateSelected.
            listOf(
                "Oggi" to date,
                "Domani" to date.plusDays(1),
                "Sabato" to date.next(DayOfWeek.SATURDAY),
                "Domenica" to date.next(DayOfWeek.SUNDAY),
                "+7" to date.plusDays(7),
            ).forEach { (label, d) ->
                Text(
                    text = label,
                    modifier =
                        Modifier
                            .background(BkColor.azure.copy(alpha = 0.10f), RoundedCornerShape(99.dp))
                            .bkNoRippleClickable { onDateSelected(d) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    style =
                        TextStyle(
                            color = BkColor.azure2,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                )
            }
        }
        // showModeToggle = false hides the switch to text input, so only calendar selection is
        // offered.
        DatePicker(state = state, showModeToggle = false)
    }
}

@Composable
private fun PendingRequestBody(
    api: SkipperApi,
    item: BoatPlanningItem,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // listOfNotNull drops a null routeLine, so no bare "Imbarco:" line appears. If both values
        // are null, the text is empty.
        Text(
            text =
                listOfNotNull(
                    item.title,
                    item.routeLine?.let { "Imbarco: $it" },
                ).joinToString("\n"),
        )
        // A null or empty guestName skips the contact row entirely.
        item.guestName?.takeIf { it.isNotEmpty() }?.let { gn ->
            GuestContactRow(
                api = api,
                guestName = gn,
                guestPhone = item.guestPhone,
                guestWaQuickUrl = item.guestWaQuickUrl,
                sourceBookingId = item.id,
                queryPeople = null,
            ) {
                // The name is marked clickable only when ClientSheetQuery.of returns a query for
                // this phone and name.
                GuestNameText(
                    text = gn,
                    fontSize = 14f,
                    clickable = ClientSheetQuery.of(item.guestPhone, null, gn) != null,
                )
            }
        }
    }
}
