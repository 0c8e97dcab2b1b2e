/*
 * Shows one day of boat planning and lets the user act on it. A SkipperPlanningStore is created
 * once and loaded when the screen first appears, then loaded again each time reloadToken changes.
 * The store decides what the body shows: a spinner, the timeline grid or an empty state. Grid
 * callbacks set one of three local states (draft, moving, deciding), and each non-null state opens
 * its own overlay: a new-outing dialog, a bottom sheet for moving an outing, or an approve/reject
 * dialog. The store also feeds an error dialog and a notice toast on top of the screen.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatLane
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.SkipperApi

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val TOTAL_SLOTS = 48
/**
 * Two-digit 24-hour time, so five past nine in the morning prints as 09:05.
 */
private val NOW_LABEL_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
/**
 * The Italian locale makes the month abbreviation come out in Italian.
 */
private val PLANNING_DATE_FORMAT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALIAN)
/** Planning barche — griglia lane × slot. */
@Composable
fun PlanningScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onOpenDeparture: (String) -> Unit,
    onMutated: () -> Unit,
    onOpenExternal: (String) -> Unit = {},
    onNewExternal: (ExtPrefill) -> Unit = {},
    onNewCharter: (CharterPrefill) -> Unit = {},
    initialDate: String? = null,
) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()
    // The store is remembered with no keys, so later changes to api, onMutated or initialDate are
    // not seen. An initialDate that is missing or does not parse as an ISO date falls back to
    // today in SKIPPER_ROME_ZONE.
    val store = remember { SkipperPlanningStore(api, scope, onMutated, haptic, initialDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now(SKIPPER_ROME_ZONE)) }
    // Runs only once, when the screen enters composition.
    LaunchedEffect(Unit) { store.load() }
    // Ricarica il giorno quando cambia il reloadToken.
    var lastToken by remember { mutableStateOf(reloadToken) }
    // lastToken starts equal to reloadToken, so the first run of this effect does nothing and does
    // not repeat the load on the line above. Each later, different token triggers exactly one
    // load.
    LaunchedEffect(reloadToken) { if (reloadToken != lastToken) { lastToken = reloadToken; store.load() } }
    // The slot is null when the lane itself was tapped, and holds the tapped slot index when a
    // slot was tapped.
    var draft by remember { mutableStateOf<Pair<BoatLane, Int?>?>(null) }   // nuova uscita · barca + slot prefillato (tap lane o slot)
    // Sposta uscita · il target si sceglie da un bottom-sheet coi lane reali.
    var moving by remember { mutableStateOf<BoatPlanningItem?>(null) }
    // Decisione · charter "pending": tap → dialog di approvazione.
    var deciding by remember { mutableStateOf<BoatPlanningItem?>(null) }

    // Contenuto coi padding di sistema reali; i dialog restano fuori dal Box.
    val compact = windowWidthDp() < 600
    // The top inset pads the column. The bottom inset is used only to lift the toast.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The outer Box lets the toast overlay the column at its bottom centre.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = topInset)) {
        PlanningHeader(store, onBack)
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        val day = store.day
        when {
            // Primo caricamento: spinner finché non arriva il giorno.
            store.loading && day == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            day != null -> BoatTimelineGrid(
                day, store.weather, compact,
                onMoveItem = { item -> if (item.kind != "block" && item.kind != "external") moving = item },
                onTapItem = { item ->
                    when {
                        item.kind == "external" -> onOpenExternal(item.id)
                        // A departure with no departureKey does nothing when tapped. Charters that
                        // are not pending also do nothing, as do any other kinds.
                        item.kind == "departure" && item.departureKey != null -> onOpenDeparture(item.departureKey!!)
                        item.kind == "charter" && item.status == "pending" -> deciding = item
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onNewDeparture = { lane -> lane.boatId?.let { draft = lane to null } },   // no tap su righe non-barca
                onTapExternal = onOpenExternal,
                onTapSlot = { lane, slot -> lane.boatId?.let { draft = lane to slot } }, // nuova uscita con orario prefillato
            )
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Reached when loading has ended with no day, for example after a failed first
                // load. The error text is shown here as detail.
                BkEmptyState(Icons.Filled.CalendarMonth, "Impossibile caricare il planning", message = store.error)
            }
        }
    }
    // Dismissing the toast clears store.notice. The toast sits 18dp above the navigation bar.
    BkToast(store.notice?.let { BkToastData(it, BkChipTone.Amber) }, { store.notice = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset + 18.dp))
    }

    // Errore a planning già caricato → dialog da chiudere.
    val error = store.error
    // Shown only when a day is already loaded. Without a day the same error appears in the empty
    // state, so it is never shown twice.
    if (error != null && store.day != null) {
        AlertDialog(onDismissRequest = { store.error = null }, confirmButton = { TextButton(onClick = { store.error = null }) { Text("OK", color = BkColor.azure) } }, title = { Text("Errore") }, text = { Text(error) })
    }
    // The sheet state is created inside this let, so each new move starts from a fresh sheet
    // state.
    moving?.let { item ->
        // Sposta uscita: scelta della barca di destinazione.
        val moveSheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { moving = null }, sheetState = moveSheet, containerColor = BkColor.screen) {
            Column(Modifier.padding(bottom = 24.dp)) {
                Text("Sposta su…", Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                    style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                // A null slotTime prints as a dash.
                Text("${item.slotTime ?: "—"} · ${item.title}", Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                    style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                // Every boat lane is offered as a target, including the item's current lane. The
                // sheet closes right after store.move is called, without waiting for its result.
                store.day?.lanes.orEmpty().filter { it.boatId != null }.forEach { lane ->
                    MoveOptionRow("${lane.name} · ${lane.maxGuests} posti") { store.move(item, lane.boatId!!); moving = null }
                }
                MoveOptionRow("Annulla") { moving = null }
            }
        }
    }
    // Both callbacks clear draft before forwarding the prefill. This closes the dialog before the
    // next screen opens. store.day?.date may be null if the day has been lost.
    draft?.let { (lane, slot) ->
        NewOutingDialog(lane, slot, store.day?.date, onDismiss = { draft = null },
            onNewExternal = { prefill -> draft = null; onNewExternal(prefill) },
            onNewCharter = { prefill -> draft = null; onNewCharter(prefill) })
    }
    // Approve passes true to store.decide and reject passes false. Both close the dialog at once.
    // Cancel only closes it.
    deciding?.let { item ->
        AlertDialog(
            onDismissRequest = { deciding = null },
            confirmButton = {
                TextButton(onClick = { store.decide(item, true); deciding = null }) { Text("Approva", color = it.selvitro.core.design.BkColor.azure, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { store.decide(item, false); deciding = null }) { Text("Rifiuta", color = it.selvitro.core.design.BkColor.danger, fontWeight = FontWeight.Bold) }
                    TextButton(onClick = { deciding = null }) { Text("Annulla", color = it.selvitro.core.design.BkColor.azure) }
                }
            },
            title = { Text("Richiesta in attesa") },
            text = { PendingRequestBody(api, item) },
        )
    }
}
