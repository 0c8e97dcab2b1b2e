/*
 * Renders the header of the day-planning screen from a SkipperPlanningStore: an app bar with a
 * refresh button, a day stepper with previous and next arrows, a tappable date that opens a date
 * dialog, a shortcut back to today and a button for the closure-period sheet. Two local flags
 * decide whether the dialog and the sheet are composed, and each closes by resetting its flag.
 * Navigation always goes through store.goTo, and refreshes run refreshPlanning on a remembered
 * coroutine scope. Once store.day is loaded, a summary row counts outings, external trips and
 * unassigned items and shows the day's weather assessment.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

// ━━━ Header ━━━

private val PLANNING_DATE_FORMAT =
    DateTimeFormatter.ofPattern("EEEE d MMMM", java.util.Locale.ITALY)

@Composable
private fun PlanningHeader(store: SkipperPlanningStore, onBack: () -> Unit) {
    // This scope is tied to the header's place in the composition, so a refresh launched from a
    // click is cancelled if the header leaves the screen.
    val pickerScope = rememberCoroutineScope()
    // Both flags use remember rather than rememberSaveable, so an open dialog or sheet is not
    // restored after a configuration change.
    var showDatePicker by remember { mutableStateOf(false) }
    var showClosureSheet by remember { mutableStateOf(false) }

    // The sheet gets null as its second argument and the operator's business name. On reload it
    // invalidates the store synchronously before launching the refresh, and it does not close
    // itself; only onDismiss clears the flag.
    if (showClosureSheet) {
        ClosurePeriodSheet(
            store.api,
            null,
            SkipperOperatorInfo.businessName,
            onDismiss = { showClosureSheet = false },
            onReloadPlanning = {
                // Invalida la cache e ricarica il planning.
                store.invalidate(true)
                pickerScope.launch { refreshPlanning(store) }
            },
        )
    }

    // The dialog starts from the store's current date. Picking a date navigates and closes it,
    // while dismissing closes it without changing the date.
    if (showDatePicker) {
        PlanningDateDialog(
            date = store.date,
            onDismiss = { showDatePicker = false },
            onDateSelected = { date ->
                store.goTo(date)
                showDatePicker = false
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Unlike the closure sheet's reload, this refresh button calls refreshPlanning without
        // invalidating the store first.
        BkAppBar(
            title = "Orario",
            onBack = onBack,
            trailingContent = {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(BkColor.ghostBg)
                        .border(1.dp, BkColor.line, RoundedCornerShape(12.dp))
                        .bkNoRippleClickable { pickerScope.launch { refreshPlanning(store) } }
                        .testTag("planning-refresh"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Ricarica", modifier = Modifier.size(15.dp), tint = BkColor.ink)
                }
            },
        )

        // Stepper data: ◀ [Data] ▶.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The previous day is derived from the date currently shown, so 2024-03-01 steps back
            // to 2024-02-29.
            DayStepButton(Icons.Filled.ChevronLeft, "Giorno precedente") { store.goTo(store.date.minusDays(1)) }

            Box(
                modifier = Modifier
                    .background(BkColor.card, RoundedCornerShape(12.dp))
                    .border(1.dp, BkColor.line, RoundedCornerShape(12.dp))
                    .bkNoRippleClickable { showDatePicker = true }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .testTag("planning-date-stepper"),
            ) {
                // The pattern has no year and uses Italian names, so 2024-03-01 renders as
                // "venerdì 1 marzo".
                Text(
                    text = store.date.format(PLANNING_DATE_FORMAT),
                    style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                )
            }

            DayStepButton(Icons.Filled.ChevronRight, "Giorno successivo") { store.goTo(store.date.plusDays(1)) }

            // Today is computed in SKIPPER_ROME_ZONE rather than the device zone, so the shortcut
            // hides only when the shown date matches the Rome calendar day.
            if (store.date != LocalDate.now(SKIPPER_ROME_ZONE)) {
                Text(
                    text = "Oggi",
                    modifier = Modifier
                        .background(BkColor.ghostBg, RoundedCornerShape(99.dp))
                        .bkNoRippleClickable { store.goTo(LocalDate.now(SKIPPER_ROME_ZONE)) }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("planning-today-shortcut"),
                    style = TextStyle(color = BkColor.azure, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
                )
            }
            // The weighted spacer takes the remaining width and pushes the closure button to the
            // far end of the row.
            Spacer(Modifier.weight(1f))

            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(BkColor.ghostBg)
                    .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                    .bkNoRippleClickable { showClosureSheet = true }
                    .testTag("planning-close-period"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.EventBusy, contentDescription = "Chiudi un periodo", modifier = Modifier.size(16.dp), tint = BkColor.ink)
            }
        }

        // Riga unica 12px che fonde il conteggio (uscite + esterne) con la
        // pillola assessment del meteo del giorno.
        store.day?.let { day ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every item whose kind is not "block" counts as an outing, so items of kind
                // "external" appear in both counts. For example, kinds trip, external and block
                // plus two outsourced entries give 2 outings and 3 external trips.
                val internalCount = day.items.count { it.kind != "block" }
                val externalCount = day.items.count { it.kind == "external" } + day.outsourced.size
                val summary = buildString {
                    // Only exactly one uses the singular form, so zero reads "0 uscite".
                    append(if (internalCount == 1) "1 uscita" else "$internalCount uscite")
                    // The external segment is appended only when the count is non-zero, so a day
                    // without external work shows just the outings.
                    if (externalCount != 0) append(if (externalCount == 1) " · 1 esterna" else " · $externalCount esterne")
                }
                Text(
                    text = summary,
                    style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                )
                // The warning chip and its separator dot appear only when at least one item still
                // needs assigning.
                if (day.unassignedCount > 0) {
                    Text(text = "·", style = TextStyle(color = BkColor.faint, fontSize = 12.sp))
                    val unassignedLabel = if (day.unassignedCount == 1) "1 da assegnare" else "${day.unassignedCount} da assegnare"
                    BkChip(unassignedLabel, Modifier.testTag("planning-unassigned-chip"), BkChipTone.Amber, Icons.Filled.Warning)
                }
                // A missing weather result or summary passes null to the pill.
                val weatherSummary = store.weather?.summary
                AssessmentPill(weatherSummary?.assessment)
            }
        }
    }
}
