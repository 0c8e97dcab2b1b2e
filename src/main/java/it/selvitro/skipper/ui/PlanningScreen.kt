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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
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
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import coil.compose.AsyncImage
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChip
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.PlanningDayResponse
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TOTAL_SLOTS = 48
/** Planning barche — griglia lane × slot. */
@OptIn(ExperimentalMaterial3Api::class)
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
                onLongPress = { item -> if (item.kind != "block" && item.kind != "external") moving = item },
                onTap = { item ->
                    when {
                        item.kind == "external" -> onOpenExternal(item.id)
                        // A departure with no departureKey does nothing when tapped. Charters that
                        // are not pending also do nothing, as do any other kinds.
                        item.kind == "departure" && item.departureKey != null -> onOpenDeparture(item.departureKey!!)
                        item.kind == "charter" && item.status == "pending" -> deciding = item
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onLaneLongPress = { lane -> lane.boatId?.let { draft = lane to null } },   // no tap su righe non-barca
                onOpenExternal = onOpenExternal,
                onLaneTap = { lane, slot -> lane.boatId?.let { draft = lane to slot } }, // nuova uscita con orario prefillato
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
                TextButton(onClick = { store.decide(item, true); deciding = null }) { Text("Approva", color = BkColor.azure, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { store.decide(item, false); deciding = null }) { Text("Rifiuta", color = BkColor.danger, fontWeight = FontWeight.Bold) }
                    TextButton(onClick = { deciding = null }) { Text("Annulla", color = BkColor.azure) }
                }
            },
            title = { Text("Richiesta in attesa") },
            text = { PendingRequestBody(api, item) },
        )
    }
}

/*
 * Renders the header of the day-planning screen from a SkipperPlanningStore: an app bar with a
 * refresh button, a day stepper with previous and next arrows, a tappable date that opens a date
 * dialog, a shortcut back to today and a button for the closure-period sheet. Two local flags
 * decide whether the dialog and the sheet are composed, and each closes by resetting its flag.
 * Navigation always goes through store.goTo, and refreshes run refreshPlanning on a remembered
 * coroutine scope. Once store.day is loaded, a summary row counts outings, external trips and
 * unassigned items and shows the day's weather assessment.
 */
// ━━━ Header ━━━

private val PLANNING_DATE_FORMAT =
    DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALY)

@Composable
private fun PlanningHeader(store: SkipperPlanningStore, onBack: () -> Unit) {
    // This scope is tied to the header's place in the composition, so a refresh launched from a
    // click is cancelled if the header leaves the screen.
    val scope = rememberCoroutineScope()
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
            onChanged = {
                // Invalida la cache e ricarica il planning.
                store.invalidate(true)
                scope.launch { refreshPlanning(store) }
            },
        )
    }

    // The dialog starts from the store's current date. Picking a date navigates and closes it,
    // while dismissing closes it without changing the date.
    if (showDatePicker) {
        PlanningDateDialog(
            initial = store.date,
            onDismiss = { showDatePicker = false },
            onPick = { date ->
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
                        .bkNoRippleClickable { scope.launch { refreshPlanning(store) } }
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
                // Items of kind "block" and "external" are not outings; the external ones are
                // counted with the outsourced entries. For example, kinds trip, external and block
                // plus two outsourced entries give 1 outing and 3 external trips.
                val internalCount = day.items.count { it.kind != "block" && it.kind != "external" }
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
                AssessmentPill(store.weather?.summary?.assessment)
            }
        }
    }
}

/*
 * Draws a day's boat planning as a timeline, with a fixed column of lane headers on the left and a
 * horizontally scrolling grid of 30-minute slots on the right, both inside one vertical scroll so
 * they stay aligned row by row. Items from the response are grouped by boat into lanes, and each
 * lane row passes taps and long presses back through the callbacks. An optional weather band and
 * the hour ruler sit above the lanes, and outsourced jobs are listed below them. When the shown
 * date is today in the Rome zone, a red "now" line with a time label is overlaid on the grid and
 * refreshed every minute.
 */
@Composable
private fun BoatTimelineGrid(
    response: PlanningDayResponse,
    weather: WeatherDay?,
    compact: Boolean,
    onLongPress: (BoatPlanningItem) -> Unit,
    onTap: (BoatPlanningItem) -> Unit,
    modifier: Modifier = Modifier,
    onLaneLongPress: (BoatLane) -> Unit = {},
    onOpenExternal: (String) -> Unit = {},
    onLaneTap: (BoatLane, Int) -> Unit = { _, _ -> },
) {
    // Compact mode uses wider slots and taller rows but a narrower header column.
    val slotWidth = if (compact) 48.dp else 40.dp
    val rowHeight = if (compact) 64.dp else 58.dp
    val leftWidth = if (compact) 132.dp else 158.dp
    val rulerHeight = 38.dp
    val density = LocalDensity.current
    // Slot width in pixels drives every horizontal position: the scroll target, the "now" offset
    // and the outsourced list width.
    val slotPx = with(density) { slotWidth.toPx() }

    // Items with a null boatId are collected under the "unassigned" key, so the grouping never has
    // a null key.
    val itemsByLane = remember(response) {
        response.items.groupBy { it.boatId ?: "unassigned" }
    }
    // A "Non assegnata" lane with a null id is put first only when at least one item has no boat;
    // otherwise the response lanes are used unchanged.
    val lanes = remember(response) {
        val unassigned = itemsByLane["unassigned"]?.size ?: 0
        if (unassigned > 0) listOf(BoatLane(null, "Non assegnata")) + response.lanes else response.lanes
    }

    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    // Porta lo scroll orizzontale a due slot prima del primo elemento che non è un blocco.
    LaunchedEffect(slotPx, response.date) {
        // If there are no non-block items, slot 16 is used. For example, with slotPx = 96 the view
        // scrolls to (16 - 2) * 96 = 1344 px. The clamp at 0 keeps items in slot 0 or 1 from
        // giving a negative target.
        val firstSlot = response.items
            .filter { it.kind != "block" }
            .minOfOrNull { it.startSlot } ?: 16
        hScroll.scrollTo((slotPx * (firstSlot - 2).coerceAtLeast(0)).toInt())
    }

    // No weather, or weather with no hours, gives a zero-height band, so no weather row takes up
    // space.
    val forecastBandHeight = if (weather?.hours.orEmpty().isNotEmpty()) 26.dp else 0.dp

    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once and runs until the grid leaves composition, updating the
    // clock every 60 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            now = Instant.now()
        }
    }
    // Keyed on now as well as the date, so the check runs again each minute and the "now" line
    // appears or disappears when midnight passes. The response date must be an ISO yyyy-MM-dd
    // string to match.
    val isToday = remember(response.date, now) {
        LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE) == response.date
    }
    // Posizione in pixel dell'ora attuale, con slot da 30 minuti.
    val nowPx = if (isToday) {
        // For example, 9:45 gives (540 + 45) / 30 = 19.5 slots, so the line sits 19.5 * slotPx
        // from the left edge.
        val zoned = now.atZone(SKIPPER_ROME_ZONE)
        (zoned.hour * 60 + zoned.minute) / 30f * slotPx
    } else null

    Row(
        modifier = modifier.verticalScroll(vScroll),
        verticalAlignment = Alignment.Top,
    ) {
        // The header column stays outside the horizontal scroll, so it stays in place while the
        // grid scrolls sideways.
        Column(modifier = Modifier.width(leftWidth).background(BkColor.card)) {
            // This spacer equals the ruler plus the forecast band, so each header lines up with
            // its lane row.
            Spacer(Modifier.height(rulerHeight + forecastBandHeight))
            lanes.forEach { lane ->
                LaneHeader(lane, boatLaneHeight(itemsByLane, rowHeight, lane))
            }
        }

        Box(modifier = Modifier.horizontalScroll(hScroll)) {
            Column {
                if (weather != null && weather.hours.isNotEmpty()) {
                    // This uses the same condition that gave forecastBandHeight a non-zero value,
                    // so the spacer on the left matches this band.
                    WeatherBand(weather, slotPx, forecastBandHeight)
                }
                HourRuler(slotPx, rulerHeight)
                // Zebra striping follows the lane's index, so adding the unassigned lane moves the
                // stripe pattern by one.
                lanes.forEachIndexed { index, lane ->
                    LaneRow(
                        items = itemsByLane[lane.id].orEmpty(),
                        slotWidthPx = slotPx,
                        laneHeight = boatLaneHeight(itemsByLane, rowHeight, lane),
                        rowHeight = rowHeight,
                        zebra = index % 2 == 0,
                        hScroll = hScroll,
                        onLongPress = onLongPress,
                        onTap = onTap,
                        onLaneLongPress = { onLaneLongPress(lane) },
                        onLaneTap = { slot -> onLaneTap(lane, slot) },
                    )
                }

                if (response.outsourced.isNotEmpty()) {
                    // A width of 48 slots covers the full 24 hours of the grid.
                    Column(
                        modifier = Modifier.width(with(LocalDensity.current) { (TOTAL_SLOTS * slotPx).toDp() }).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "AFFIDATE FUORI · ${response.outsourced.size}",
                            style = TextStyle(
                                color = BkColor.muted,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp,
                            ),
                        )
                        // Tapping a row passes its id to onOpenExternal.
                        response.outsourced.forEach { row ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(BkColor.card, RoundedCornerShape(10.dp))
                                    .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                                    .bkNoRippleClickable { onOpenExternal(row.id) }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The fixed 44dp width keeps the titles aligned, and rows with no
                                // slot time show "da definire".
                                Text(
                                    row.slotTime ?: "da definire",
                                    modifier = Modifier.width(44.dp),
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = BkColor.ink,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Black,
                                    ),
                                )
                                // The counterpart is added after " · " only when it is not null.
                                // The weight gives the title all remaining space, so the operator
                                // chip always stays at the end of the row.
                                Text(
                                    row.title + (row.counterpart?.let { " · $it" }.orEmpty()),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = TextStyle(
                                        color = BkColor.ink,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                BkChip(row.externalOperator, tone = BkChipTone.Neutral)
                            }
                        }
                    }
                }
            }

            // Corsia verticale "adesso": colonna intera (rule oraria + righe) ancorata
            // all'overlay, così segue lo scroll orizzontale senza interagire col touch.
            if (nowPx != null) {
                // The line's height covers the band, the ruler and every lane, so it stops at the
                // last lane and does not reach into the outsourced list.
                val totalLaneHeight = lanes.fold(0.dp) { acc, lane -> acc + boatLaneHeight(itemsByLane, rowHeight, lane) }
                // Subtracting 1dp centres the 2dp line on the exact minute position.
                Column(
                    modifier = Modifier
                        .offset(x = with(density) { nowPx.toDp() } - 1.dp)
                        .height(rulerHeight + forecastBandHeight + totalLaneHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Skipping the forecast band puts the time label at the level of the hour
                    // ruler.
                    Spacer(Modifier.height(forecastBandHeight))
                    Box(
                        modifier = Modifier
                            .background(BkColor.danger, RoundedCornerShape(99.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(
                            now.atZone(SKIPPER_ROME_ZONE).format(NOW_LABEL_FORMAT),
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Black,
                            ),
                        )
                    }
                    // The weight stretches the line over all the column height left below the
                    // label.
                    Box(modifier = Modifier.width(2.dp).weight(1f).background(BkColor.danger))
                }
            }
        }
    }
}

/**
 * The "H:mm" pattern has no leading zero on the hour, so 9:05 is shown as "9:05".
 */
private val NOW_LABEL_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")

/*
 * Works out boat lane heights and draws an hourly weather strip for one day. Lane height follows
 * the highest row used by that lane's items, and the strip lays out 24 equal cells but labels only
 * every second daytime hour.
 */
// Height of a lane: one row per used row index (at least one), plus padding.
private fun boatLaneHeight(
    itemsByLane: Map<String, List<BoatPlanningItem>>,
    rowHeight: Dp,
    lane: BoatLane,
): Dp {
    // Rows are zero-based, so the largest row+1 is the row count: items on rows 0 and 2 give 3,
    // and a lane with no items falls back to 1.
    val maxRow = (itemsByLane[lane.id] ?: emptyList()).maxOfOrNull { it.row + 1 } ?: 1
    // With rowHeight 40.dp and three rows this gives 40×3+12 = 132.dp.
    return rowHeight * maxRow.coerceAtLeast(1) + 12.dp
}

// ─── Weather band ──────────────────────────────────────────────────────────

@Composable
private fun WeatherBand(
    day: WeatherDay,
    slotWidthPx: Float,
    height: Dp,
) {
    val density = LocalDensity.current
    Row(modifier = Modifier.height(height), verticalAlignment = Alignment.Top) {
        for (h in 0 until 24) {
            // Each hour cell is twice slotWidthPx wide, converted from pixels to dp with the
            // current density.
            val hourWidth = with(density) { (slotWidthPx * 2f).toDp() }
            Box(
                modifier = Modifier.width(hourWidth),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Only hours 6, 8, …, 20 get an icon and a wind label; the other cells stay empty
                // but keep their width, so later hours stay in position.
                if (h in 6..20 && h % 2 == 0) {
                    val key = "%02d:00".format(h)
                    // The sample is looked up by a key such as "06:00"; if none is found it is
                    // null, and the icon and text switch to faint colours.
                    val sample = weatherHourAt(day.hours, key)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = weatherIconFor(sample?.weatherCode),
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = if (sample != null) BkColor.muted else BkColor.faint.copy(alpha = 0.5f),
                        )
                        // A dash is shown when there is no sample or knLabel returns null.
                        Text(
                            text = knLabel(sample?.windKn) ?: "—",
                            style = TextStyle(
                                color = if (sample != null) BkColor.muted else BkColor.faint.copy(alpha = 0.6f),
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Lays out a fixed-height Compose row of zero-padded hour labels, sizing each cell from a pixel
 * slot width and picking its color by the hour.
 */
// Draws the 24 hour labels across a row; night hours are shown fainter.
@Composable
private fun HourRuler(slotWidthPx: Float, height: Dp) {
  // Density converts the pixel slot width into the Dp that Modifier.width needs, e.g. slotWidthPx
  // 30 at density 2 gives 60 px, so 30 dp.
  val density = LocalDensity.current
  Row(
      modifier = Modifier.height(height),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
  ) {
    // h runs 0 to 23, so the row spans 48 slots.
    repeat(24) { h ->
      // Each hour label spans two slots.
      Box(
          modifier = Modifier.width(with(density) { (slotWidthPx * 2).toDp() }),
          contentAlignment = Alignment.CenterStart,
      ) {
        val notturna = isNotturna(h)
        // "%02d" pads single digits, so 7 shows as "07".
        Text(
            text = "%02d".format(h),
            style =
                TextStyle(
                    color = if (notturna) BkColor.faint.copy(alpha = .7f) else BkColor.muted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                ),
        )
      }
    }
  }
}

/*
 * Draws the left-hand header cell for one boat lane in a planning view. It shows a row of the
 * given height with a coloured accent bar, the lane name, and then either an empty-lane icon or
 * the capacity plus a boat thumbnail. A thin divider follows the row. Every choice keys on whether
 * lane.boatId is null, and BoatThumb loads the lane image with Coil, showing a boat icon when
 * there is none.
 */
/**
 * Emits two siblings, the Row and then the divider, so where the divider lands depends on the
 * parent layout. laneHeight sizes both the row and the accent bar, which is 26 dp shorter: a 64 dp
 * lane gives a 38 dp bar.
 */
@Composable
private fun LaneHeader(lane: BoatLane, laneHeight: Dp) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(laneHeight)
            .padding(start = 10.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Barra d'accento: grigio = corsia vuota, ambra = manutenzione, azzurro = altrimenti.
        Box(
            Modifier
                .width(3.dp)
                .height(laneHeight - 26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    when {
                        // The empty-lane check comes first, so a lane with no boat is grey even if
                        // its status is "maintenance".
                        lane.boatId == null -> BkColor.faint.copy(alpha = .5f)
                        lane.status == "maintenance" -> BkColor.amber
                        else -> BkColor.azure
                    },
                ),
        )
        // Stacks the name above the capacity and thumbnail, 4 dp apart, left-aligned beside the
        // bar.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The name is kept to one line with an ellipsis, and is muted for an empty lane to
            // match the grey bar.
            Text(
                lane.name,
                style = TextStyle(
                    color = if (lane.boatId == null) BkColor.muted else BkColor.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (lane.boatId == null) {
                // Corsia vuota: un'icona al posto della capienza.
                Icon(Icons.Filled.Inbox, contentDescription = null, modifier = Modifier.size(13.dp), tint = BkColor.faint)
            } else {
                // For example, maxGuests 8 renders as "8 posti".
                Text(
                    "${lane.maxGuests} posti",
                    style = TextStyle(color = BkColor.muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
                )
                BoatThumb(lane)
            }
        }
    }
    // Sits outside the Row, so it spans the full width rather than the padded content.
    HorizontalDivider(thickness = 1.dp, color = BkColor.line)
}

@Composable
private fun BoatThumb(lane: BoatLane) {
    // The same shape is used for clip and background so the corners match.
    val shape = RoundedCornerShape(6.dp)
    // Both branches share this 44×26 dp size, so the header layout stays the same whether or not
    // an image exists.
    val modifier = Modifier.size(width = 44.dp, height = 26.dp)
    if (lane.imageUrl != null) {
        // The error painter covers a failed load, and the fallback covers a null model, so the
        // boat icon shows either way.
        AsyncImage(
            model = lane.imageUrl,
            contentDescription = null,
            modifier = modifier.clip(shape).background(BkColor.card2, shape),
            error = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            fallback = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            contentScale = ContentScale.Crop,
        )
    } else {
        // With no URL, the icon sits at the start of a box of the same size and shape, with no
        // card background.
        Box(modifier.clip(shape), contentAlignment = Alignment.CenterStart) {
            Icon(Icons.Filled.DirectionsBoat, contentDescription = null, modifier = Modifier.size(13.dp), tint = BkColor.faint)
        }
    }
}

/*
 * Draws one horizontal lane of a day planner: a strip 48 slots wide, each slotWidthPx pixels, with
 * 24 hour columns of two slots each and one block per BoatPlanningItem placed by its start slot,
 * duration and row. Taps and long presses on empty lane space go to the lane callbacks. Each block
 * has its own detector that reports the item itself. The shared horizontal ScrollState lets each
 * block shift its content, so a block that starts off screen to the left keeps its content in
 * view.
 */
/**
 * laneHeight is the height of the whole strip, while rowHeight is the vertical pitch between
 * stacked blocks inside it.
 */
@Composable
private fun LaneRow(
    items: List<BoatPlanningItem>,
    slotWidthPx: Float,
    laneHeight: Dp,
    rowHeight: Dp,
    zebra: Boolean,
    hScroll: ScrollState,
    onLongPress: (BoatPlanningItem) -> Unit,
    onTap: (BoatPlanningItem) -> Unit,
    onLaneLongPress: () -> Unit = {},
    onLaneTap: (slot: Int) -> Unit = {},
) {
    val density  = LocalDensity.current
    // The lane is always exactly 48 slots wide; for example, slotWidthPx 20 gives 960 px,
    // converted to dp for the Box.
    val laneW    = with(density) { (TOTAL_SLOTS * slotWidthPx).toDp() }

    Box(
        modifier = Modifier.width(laneW).height(laneHeight)
            .background(if (zebra) BkColor.card2.copy(alpha = 0.45f) else BkColor.card.copy(alpha = 0.6f))
            // Slot detection FUORI dal Box figlio → riceve i long press anche su area vuota
            .pointerInput(Unit) {
                // Tap x becomes a slot by truncating division, clamped to 0..47. With slotWidthPx
                // 20, a tap at x 130 gives slot 6, and a tap past the right edge still gives 47.
                detectTapGestures(
                    onLongPress = { onLaneLongPress() },
                    onTap       = { offset -> onLaneTap((offset.x / slotWidthPx).toInt().coerceIn(0, 47)) },
                )
            },
    ) {
        // Hour grid
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
            // Each hour column is two slots wide, and hours for which isNotturna returns true get
            // a darker tint.
            repeat(24) { h ->
                val bg = if (isNotturna(h)) BkColor.screen2.copy(alpha = 0.5f) else Color.Transparent
                Row(
                    modifier = Modifier
                        .width(with(density) { (2 * slotWidthPx).toDp() })
                        .fillMaxSize()
                        .background(bg),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The two equal-weight spacers place this divider at the hour start and the
                    // next one at the half-hour mark.
                    VerticalDivider(thickness = 1.dp, color = BkColor.line2.copy(alpha = 0.55f),
                        modifier = Modifier.align(Alignment.CenterVertically).width(1.dp).fillMaxHeight())
                    Spacer(Modifier.weight(1f))
                    VerticalDivider(thickness = 1.dp, color = BkColor.line.copy(alpha = 0.45f),
                        modifier = Modifier.align(Alignment.CenterVertically).width(1.dp).fillMaxHeight())
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // This is the block width, in pixels, that the scroll shift always leaves visible; blocks
        // narrower than this never shift.
        val minVisiblePx = with(density) { 150.dp.toPx() }

        // Work-order blocks
        items.forEach { item ->
            val xDp    = with(density) { (item.startSlot * slotWidthPx).toDp() } + 3.dp
            // Blocks are inset 3dp on each side, so adjacent items leave a 6dp gap. Rows sit
            // rowHeight apart below a 6dp top margin, and a block height of rowHeight - 8dp leaves
            // a gap between rows.
            val wDp    = with(density) { (item.durationSlots * slotWidthPx).toDp() } - 6.dp
            val yDp    = 6.dp + rowHeight * item.row
            // For example, slotWidthPx 10, startSlot 20 and durationSlots 30 give xPx 200 and wPx
            // 300. At density 1 the cap is 300 - 150 = 150, so scroll 260 shifts content by 60,
            // and scroll 500 stops at 150.
            val xPx = item.startSlot * slotWidthPx             // inizio in pixel nel contenuto
            val wPx = item.durationSlots * slotWidthPx         // larghezza in pixel

            Box(
                modifier = Modifier
                    .padding(start = xDp, top = yDp)
                    .width(wDp)
                    .height(rowHeight - 8.dp)
                    .pointerInput(item.id) {
                        // Keyed by item.id, so the detector restarts when a different item
                        // occupies this block.
                        detectTapGestures(
                            onLongPress = { onLongPress(item) },
                            onTap       = { onTap(item) },
                        )
                    },
            ) {
                // Scostamento del contenuto secondo lo scroll, limitato alla larghezza del blocco meno 150dp
                BoatBlock(item, contentOffsetPx = {
                    val maxOffPx = max(wPx - minVisiblePx, 0f)
                    (hScroll.value - xPx).coerceIn(0f, maxOffPx).toInt()
                })
            }
        }

        // Bottom border
        HorizontalDivider(modifier = Modifier.align(Alignment.BottomStart), thickness = 1.dp, color = BkColor.line)
    }
}

/*
 * Draws one boat planning slot as a rounded card whose fill, border and visible lines depend on
 * the item's kind, its conflict flag and how many slots it spans. BoatBlock reads a
 * BoatPlanningItem, picks a background brush and a border modifier, then stacks up to four lines
 * in a column: time meta, guest, route and a seat-fill bar. The card fills whatever size its
 * caller gives it, so its width and height come from outside. The content column is shifted
 * sideways by a lambda, which lets a caller slide the text inside a fixed frame.
 */
// The block that draws a boat's slot: its frame, its texts, its icons and the occupancy bar.
@Composable
private fun BoatBlock(item: BoatPlanningItem, contentOffsetPx: () -> Int = { 0 }) {
    // One shape is shared by the background, the border and the clip, so all three follow the same
    // 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Status colouring (keyed on the item `kind`):
    //   block      → muted field surface + dashed border
    //   departure  → solid teal
    //   external   → amber gradient
    //   else       → brand gradient
    // A conflict replaces the border with a solid amber one.
    val isBlock = item.kind == "block"
    // Kinds are compared as literal strings, so "charter" or any unknown kind gets the brand
    // gradient and no special styling.
    val isDeparture = item.kind == "departure"
    val isExternal = item.kind == "external"
    // Text and icons are muted on the pale block surface and white on every coloured fill.
    val fg = if (isBlock) BkColor.muted else Color.White
    // Block is tested first, so the when order decides the fill when more than one flag could
    // apply.
    val bg: Brush = when {
        isBlock -> SolidColor(BkColor.fieldBg)
        isDeparture -> SolidColor(BkColor.teal)
        // External items use a fixed two-stop gradient built from literal colours rather than a
        // BkColor token.
        isExternal -> Brush.linearGradient(listOf(Color(0xFFF2A33A), Color(0xFFD97706)))
        else -> Brush.linearGradient(BkColor.primaryGradient)
    }
    // Conflict is checked before block, so a conflicting block gets the solid amber border and
    // loses its dashed frame.
    val borderMod = when {
        item.conflict -> Modifier.border(2.dp, BkColor.amber, shape)
        // The dashed frame is drawn behind the content with 10px dashes and 8px gaps; these
        // lengths are raw pixels, while the width and corner radius are converted from dp.
        isBlock -> Modifier.drawBehind {
            drawRoundRect(
                color = BkColor.line2,
                cornerRadius = CornerRadius(12.dp.toPx()),
                style = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                ),
            )
        }
        else -> Modifier
    }
    // Background comes before the border, and the clip after it, so children are cut to the
    // rounded corners. The offset lambda is read inside the offset block, so a changing value
    // moves the text column without rebuilding this Box. The test tag carries the item id, so each
    // card can be found on its own in UI tests.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg, shape)
            .then(borderMod)
            .clip(shape)
            .testTag("planning-block-${item.id}"),
    ) {
        // Top-aligned content sized to its own padding, with 2dp gaps between lines.
        Column(
            modifier = Modifier
                .offset { IntOffset(contentOffsetPx(), 0) }
                .padding(horizontal = 9.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Line 1: optional block icon + timeMeta + (departure) seats.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only block items get the leading icon, tinted with the muted colour.
                if (isBlock) {
                    Icon(
                        imageVector = Icons.Filled.Block,
                        contentDescription = null,
                        modifier = Modifier.size(9.dp),
                        tint = fg,
                    )
                }
                // Pieces are joined with " · ". For example, a charter of 3 slots with slotTime
                // "09:00" and format label "L" reads "09:00 · L".
                val timeMeta = buildList {
                    // Without slotTime, a block reads "Tutto il giorno" and every other kind shows
                    // an em dash, so this line is never empty.
                    add(item.slotTime ?: if (isBlock) "Tutto il giorno" else "—")
                    // Charter blocks of two or more slots also show their format
                    // label, when one is known.
                    if (item.kind == "charter" && item.durationSlots >= 2) {
                        // A null label adds nothing, so no trailing separator appears.
                        item.charterFormatLabel?.let { add(it) }
                    }
                }.joinToString(" · ")
                // Block text keeps the full muted colour; the other kinds use white at 85% alpha.
                Text(
                    text = timeMeta,
                    color = fg.copy(alpha = if (isBlock) 1f else 0.85f),
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    // Pinned to one line, never wrapped.
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // Seats and the bar appear only when seatsMax is positive, which also keeps the
                // progress division below away from a zero divisor.
                if (isDeparture && item.seatsMax > 0) {
                    // Seats icon + taken/max count.
                    Icon(
                        imageVector = Icons.Filled.Sailing,
                        contentDescription = null,
                        modifier = Modifier.size(9.dp),
                        tint = fg.copy(alpha = 0.9f),
                    )
                    // Counts are shown as stored, for example "7/12", with no clamping.
                    Text(
                        text = "${item.seatsTaken}/${item.seatsMax}",
                        color = fg,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        // Count can be "12/12"; never wrap it to a stacked digit.
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            // Line 2: guest (or external label for external items).
            // Hidden on single-slot blocks.
            if (item.durationSlots >= 2) {
                // External items show their label even when a guest name is present.
                val guestLine = if (isExternal) {
                    // Always `"Esterna · " + label`; without a label it reads "Diretto".
                    "Esterna · " + (item.externalLabel ?: "Diretto")
                } else {
                    // Other kinds use the guest name first and fall back to the item title.
                    item.guestName ?: item.title
                }
                // At 12.5sp and bold, this is the largest text on the card.
                Text(
                    text = guestLine,
                    color = fg,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    // Single line + ellipsis.
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Line 3: route, on blocks of three or more slots that are not blocked.
            item.routeLine?.let { route ->
                if (item.durationSlots >= 3 && !isBlock) {
                    // Anchor glyph before the route text, one line + ellipsis.
                    Text(
                        text = "⚓ $route",
                        color = fg.copy(alpha = 0.85f),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        // One line + ellipsis (route never wraps mid-word).
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Line 4: thin progress bar (departure only).
            if (isDeparture && item.seatsMax > 0) {
                // Progress is taken over max as a float: 9 of 12 gives 0.75. coerceIn keeps
                // overbooking at a full bar and holds negative values at zero. The bar is a fixed
                // 140dp wide whatever the card's width, so on narrower cards the card's clip cuts
                // it off.
                LinearProgressIndicator(
                    progress = {
                        (item.seatsTaken / item.seatsMax.toFloat()).coerceIn(0f, 1f)
                    },
                    modifier = Modifier
                        .width(140.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
        }
    }
}

/*
 * Builds the planning view's dialogs: a choice between two kinds of new outing, a date picker, and
 * a weekday search helper. NewOutingDialog turns a lane, an optional slot and an optional date
 * into a prefill object and hands it to one of its two callbacks. PlanningDateDialog converts
 * dates to UTC millis for the picker and back again on confirm.
 */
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
                onClick = { onNewExternal(ExtPrefill(lane.boatId, date, slotTime = slot?.let { slotLabel(it) })) },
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
            planningDateDialogContent(state, today, onPick)
        },
    )
}

/** First day strictly after [start] that falls on [day]. */
private fun nextDayOfWeek(start: LocalDate, day: DayOfWeek): LocalDate {
    // The search starts the day after start, so a start already on that weekday yields the date
    // seven days later. The loop ends within seven steps.
    var d = start.plusDays(1)
    while (d.dayOfWeek != day) d = d.plusDays(1)
    return d
}

/*
 * Two private composables for planning screens: content for a date dialog that puts shortcut chips
 * above a Material3 date picker, and the body of a pending request showing its title, boarding
 * line and optional guest contacts. A chip reports its date straight through onDateSelected and
 * does not change the picker state, so the caller decides what a chip tap does.
 */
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
                "Sabato" to nextDayOfWeek(date, DayOfWeek.SATURDAY),
                "Domenica" to nextDayOfWeek(date, DayOfWeek.SUNDAY),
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

/*
 * Supplies building blocks for the planning header: a rounded day-step button, and helpers that
 * read or write the MutableState<Boolean> flags that control whether the date picker and the
 * closure sheet show. Choosing a date clears the picker flag and then moves the store to the date.
 * A last helper starts store work on a caller-given coroutine scope.
 */
// Reloads the shown day; a cached copy stays on screen until the answer arrives.
private suspend fun refreshPlanning(store: SkipperPlanningStore) = store.load()

// The header's refresh, as a block for CoroutineScope.launch.
private fun refreshPlanningBlock(store: SkipperPlanningStore): suspend CoroutineScope.() -> Unit = { refreshPlanning(store) }

// Small rounded button that steps the planning day back or forward.
@Composable
private fun DayStepButton(vector: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Clip comes before background, so the ghost fill follows the 10dp rounded corners; the 30dp
    // box centres a 13dp icon.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(BkColor.ghostBg)
            .bkNoRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = contentDescription,
            modifier = Modifier.size(13.dp),
            tint = BkColor.ink,
        )
    }
}

/**
 * Reads the same state that setDatePickerShown writes, so the picker shows whatever was last
 * set.
 */
private fun datePickerShown(pickerVisible: MutableState<Boolean>): Boolean = pickerVisible.value

private fun setDatePickerShown(pickerVisible: MutableState<Boolean>, visible:
    Boolean) {
  pickerVisible.value = visible
}

private fun closureSheetShown(sheetVisible: MutableState<Boolean>): Boolean = sheetVisible.value

private fun setClosureSheetShown(sheetVisible: MutableState<Boolean>, visible:
    Boolean) {
  sheetVisible.value = visible
}

// Closes the date picker and moves the planning to the picked date.
private fun goToPickedDate(store: SkipperPlanningStore, pickerVisible:
    MutableState<Boolean>, date: LocalDate): Unit {
  // Hiding the picker before goTo keeps it closed even if goTo throws.
  pickerVisible.value = false
  store.goTo(date)
}

private fun launchPlanningRefresh(coroutineScope: CoroutineScope,
    store: SkipperPlanningStore): Unit {
  // launch returns at once; the block runs inside the scope and stops when the scope is cancelled.
  coroutineScope.launch(block = refreshPlanningBlock(store))
}

// Night hours: before 6:00 or from 22:00 on.
private fun isNotturna(hour: Int): Boolean = hour < 6 || hour >= 22
