/*
 * Holds calendar-screen helpers: a tap modifier with no ripple, a single-day open/close action, a
 * follower that reloads on token changes, and the remembered calendar state. toggleDay and
 * FollowReloadToken share the CalendarState ownMutation flag, so the reload token bumped by the
 * screen's own change does not cause a second load.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarBoat
import it.selvitro.skipper.data.CalendarDay
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Cache del calendario (null se non fornita). */
val LocalCalendarCache = staticCompositionLocalOf<CalendarCache?> { null }

/** Tap senza ripple. */
private fun Modifier.calTap(
    enabled: Boolean = true,
    role: Role = Role.Button,
    onClick: () -> Unit,
): Modifier = composed {
    // Remembered inside composed so each use keeps one interaction source across recompositions.
    val src = remember { MutableInteractionSource() }
    clickable(
        interactionSource = src,
        indication = null,
        enabled = enabled,
        role = role,
        onClick = onClick,
    )
}

/** Toggle di una singola giornata. */
@Suppress("ktlint:standard:max-line-length")
internal fun toggleDay(
    scope: CoroutineScope,
    api: SkipperApi,
    state: CalendarState,
    close: Boolean,
    day: String,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setToast: (BkToastData?) -> Unit,
    onMutated: () -> Unit,
) {
    // Taps are dropped while a change is in flight; the finally block always clears busy again.
    if (busy) return
    setBusy(true)
    scope.launch {
        try {
            // NonCancellable: la modifica arriva a compimento anche se l'utente esce.
            val result: ClosuresMutation = withContext(NonCancellable) {
                val mutation = if (close) api.closeDays(listOf(day)) else api.openDays(listOf(day))
                // The flag is set before onMutated, so FollowReloadToken treats the token change
                // this causes as the screen's own and skips its load.
                state.ownMutation = true
                onMutated()
                mutation
            }
            // This load runs outside the NonCancellable block, so leaving the screen can cancel it
            // even though the change was saved. The cache is cleared first, so the load fetches the
            // changed month instead of showing the cached one.
            state.invalidate()
            state.load()
            setToast(
                if (state.error != null) BkToastData(result.message + ". Il calendario non si è aggiornato: tira giù per ricaricare.", BkChipTone.Danger)
                else BkToastData(result.message, BkChipTone.Ok),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends without showing an error toast.
            throw e
        } catch (e: Exception) {
            setToast(BkToastData(e.message ?: "Operazione non riuscita. Riprova.", BkChipTone.Danger))
        } finally {
            setBusy(false)
        }
    }
}

@Composable
private fun FollowReloadToken(state: CalendarState, reloadToken: Int) {
    // The initial token counts as seen, so the first launch loads nothing.
    val seen = remember { mutableStateOf(reloadToken) }
    LaunchedEffect(reloadToken) {
        if (reloadToken == seen.value) return@LaunchedEffect
        seen.value = reloadToken
        if (state.ownMutation) state.ownMutation = false else state.load()
    }
}

/** Stato del calendario, ricordato tra le ricomposizioni. */
@Composable
private fun rememberCalendarState(api: SkipperApi, initialDay: String? = null): CalendarState {
    val cache = LocalCalendarCache.current
    return remember {
        CalendarState(
            api,
            CalendarText.romeToday(),
            cache ?: CalendarCache(),
            initialDay?.takeIf { it.length >= 10 }?.take(10),
        )
    }
}

/*
 * Shows the skipper calendar, built on a state object from rememberCalendarState that is loaded
 * once when the screen enters composition, again whenever FollowReloadToken reacts to reloadToken,
 * and on every pull-to-refresh. Day toggles go through toggleDay, which reads and writes the
 * shared busy flag and posts results to the toast. Choosing a closure period raises a sheet;
 * applying it invalidates the state, reloads it in the background and reports the change through
 * onMutated.
 */
/**
 * The opt-in covers the experimental Material3 pull-to-refresh APIs used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    api: SkipperApi,
    reloadToken: Int,
    operatorName: String?,
    onBack: () -> Unit,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenHours: (String) -> Unit,
    onNewOuting: (String) -> Unit,
    onMutated: () -> Unit,
    /**
     * Optional day the calendar state starts from.
     */
    initialDay: String? = null,
) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()

    // initialDay is used only here, as the day the calendar state is created from.
    val state = rememberCalendarState(api, initialDay)
    // True while ClosurePeriodSheet is shown; set by the content's closure-period action and
    // cleared when the sheet is dismissed.
    var closureSheet by remember { mutableStateOf(false) }

    // Flag handed to toggleDay together with its setter.
    var busy by remember { mutableStateOf(false) }
    // A null value hides the toast; toggleDay fills it and dismissing the toast clears it again.
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Shared by the refresh box and its indicator so both show the same refreshing status.
    var refreshing by remember { mutableStateOf(false) }

    // Toggles a day through toggleDay, reporting results in the toast.
    fun mutate(close: Boolean, day: String) {
        // busy is passed by value, as read at the time of the call, so toggleDay changes it only
        // through the setter lambda.
        toggleDay(scope, api, state, close, day, busy, { busy = it }, { toast = it }, onMutated)
    }

    // The Unit key makes this run once per entry into composition, not on recompositions.
    LaunchedEffect(Unit) { state.load() }
    FollowReloadToken(state = state, reloadToken = reloadToken)

    // The top inset pads the refresh box, keeping the content and indicator below the status bar,
    // while the bottom inset goes to the content and the toast.
    val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Screens at least 700dp wide use the wide layout.
    val isWide = windowWidthDp() >= 700

    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        val pullState = rememberPullToRefreshState()
        // Pull-to-refresh reloads the calendar state.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The finally block clears the indicator even if load throws or the coroutine
                    // is cancelled.
                    refreshing = true
                    try {
                        state.load(force = true)
                    } finally {
                        refreshing = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize().padding(top = topPad),
            state = pullState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = refreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
        ) {
            calendarScreenContent(
                state = state,
                isWide = isWide,
                bottomPad = bottomPad,
                busy = busy,
                onBack = onBack,
                onOpenOuting = onOpenOuting,
                onOpenHours = onOpenHours,
                onNewOuting = onNewOuting,
                onClosurePeriod = { closureSheet = true },
                onToggleDay = { close, day -> mutate(close, day) },
            )
        }

        // Feedback toast above the navigation bar.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = bottomPad + 18.dp),
        )
    }

    // The sheet is edited against the currently selected boat.
    if (closureSheet) {
        // On apply, the state is invalidated before the reload is launched, and because load runs
        // in scope, the ownMutation flag and onMutated are set before that reload finishes.
        ClosurePeriodSheet(
            api = api,
            preselectedBoatId = state.getSelectedBoatId(),
            operatorName = operatorName,
            onDismiss = { closureSheet = false },
            onChanged = {
                state.invalidate()
                scope.launch { state.load() }
                state.ownMutation = true
                onMutated()
            },
        )
    }
}

/*
 * Renders the calendar screen's scrolling body inside a box. If a month is loaded it shows the
 * calendar bar, the boat chips, the month pane and the day pane. Otherwise it shows a
 * spinner while loading, or an empty state with a retry button. A loaded month in state.current is
 * checked before the loading flag, so existing data stays on screen during a reload. Callbacks
 * and the busy flag are passed unchanged to the helper panes.
 */
// Content of the calendar screen's pull-to-refresh box: the calendar bar, the boat chips, the
// booking and action panes, and the loading and empty states. It uses these members declared
// elsewhere in this file:
//   private fun withSelectedDay(onDay: (String) -> Unit, state: CalendarState)
//   private fun selectBoat(scope: CoroutineScope, state: CalendarState, boat: BoatSelection)
//   private fun CalendarContent(cal: CalendarMonthResponse, state: CalendarState, scope: CoroutineScope, modifier: Modifier)
//   private fun DayCardContent(...)
//   private fun reloadCalendar(scope: CoroutineScope, state: CalendarState)
//   private fun CalendarBar(showNew: Boolean, onBack: () -> Unit, onClosures: () -> Unit, onNew: () -> Unit)
//   private fun BoatChips(boats: List<CalendarBoat>, selection: BoatSelection, onSelect: (BoatSelection) -> Unit)

@Composable
private fun BoxScope.calendarScreenContent(
    state: CalendarState,
    isWide: Boolean,
    bottomPad: Dp,
    busy: Boolean,
    onBack: () -> Unit,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenHours: (String) -> Unit,
    onNewOuting: (String) -> Unit,
    onClosurePeriod: () -> Unit,
    onToggleDay: (Boolean, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val api = state.api
    // The bottom padding is bottomPad plus 40 dp, so it grows with bottomPad. For example,
    // bottomPad = 56 dp gives 96 dp of bottom space after the last item.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 8.dp, bottom = bottomPad + 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The first argument is false only when isPast returns exactly true. If current is null,
        // the safe call yields null, and null != true is true, so the bar gets true.
        CalendarBar(
            state.current?.isPast(state.selectedDay) != true,
            onBack,
            onClosurePeriod,
            { withSelectedDay(onNewOuting, state) },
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
            val monthPane: @Composable (Modifier) -> Unit = { modifier ->
                CalendarContent(current, state, scope, modifier)
            }
            val dayPane: @Composable (Modifier) -> Unit = { modifier ->
                DayCardContent(
                    api,
                    current,
                    state,
                    busy,
                    onOpenOuting,
                    onOpenHours,
                    onNewOuting,
                    onToggleDay,
                    modifier,
                )
            }
            if (isWide) {
                // Side by side on wide layouts, stacked otherwise
                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight splits the row evenly, and widthIn then caps the month pane. On a
                    // 1000 dp row, each pane gets (1000 − 20) / 2 = 490 dp, so the month pane is
                    // clamped to 440 dp and the day pane keeps 490 dp.
                    monthPane(Modifier.widthIn(max = 440.dp).weight(1f))
                    dayPane(Modifier.weight(1f))
                }
            } else {
                // In the narrow layout, the month pane sits above the day pane and both take the
                // full column width.
                monthPane(Modifier.fillMaxWidth())
                dayPane(Modifier.fillMaxWidth())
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
                // The retry action goes through reloadCalendar with the same state that the rest of
                // the screen uses.
                BkGhostButton(
                    "Riprova",
                    { reloadCalendar(scope, state) },
                    Modifier.padding(horizontal = 48.dp),
                    Icons.Filled.Refresh,
                )
            }
        }
    }
}

/*
 * Builds the calendar screen's Compose pieces around a shared CalendarState. MonthCard, DayPanel
 * and a top bar of bordered icon buttons are wired to that state. Small helpers launch coroutines
 * on a caller-supplied scope to apply a boat selection or reload the calendar. MonthCard writes
 * selectedDay directly, while month navigation runs as a coroutine.
 */
// Passa il giorno selezionato alla callback
private fun withSelectedDay(onDay: (String) -> Unit, state: CalendarState) {
    // Reads selectedDay at call time, so the callback gets whichever day is current when it runs.
    onDay(state.selectedDay)
}

/**
 * The launched job is not returned, so callers cannot wait for or cancel the selection.
 */
private fun selectBoat(scope: CoroutineScope, state: CalendarState, boat: BoatSelection) {
    scope.launch { selectBoat(state, boat) }
}

/**
 * Fire-and-forget like selectBoat, and the forced reloadCalendar runs on the given scope.
 */
private fun reloadCalendar(scope: CoroutineScope, state: CalendarState) {
    scope.launch { reloadCalendar(state) }
}

/**
 * Day taps update state.selectedDay synchronously, while a month change passes its step delta to
 * goToMonth inside a new coroutine.
 */
@Composable
private fun CalendarContent(
    cal: CalendarMonthResponse,
    state: CalendarState,
    scope: CoroutineScope,
    modifier: Modifier,
) {
    // ── Calendario del mese ──
    MonthCard(
        cal,
        state.selectedDay,
        state.loading,
        { state.selectedDay = it },
        { delta -> scope.launch { goToMonth(state, delta) } },
        modifier,
    )
}

@Composable
private fun DayCardContent(
    api: SkipperApi,
    cal: CalendarMonthResponse,
    state: CalendarState,
    busy: Boolean,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenHours: (String) -> Unit,
    onNewOuting: (String) -> Unit,
    onToggleDay: (Boolean, String) -> Unit,
    modifier: Modifier,
) {
    // ── Uscite del giorno ──
    DayPanel(
        api,
        cal,
        state.selectedDay,
        busy,
        onOpenOuting,
        onOpenHours,
        onNewOuting,
        onToggleDay,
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

/*
 * Renders the calendar's boat filter as a sideways-scrolling row of pill chips: a fixed "all
 * boats" chip, then one chip per boat in list order. Each chip reports a BoatSelection back
 * through onSelect, and the caller owns the selection state and passes it back in to decide which
 * chip is lit.
 */
/** Horizontally scrollable row of boat filter chips: one "all boats" chip, then one per boat. */
@Composable
private fun BoatChips(
    boats: List<CalendarBoat>,
    selection: BoatSelection,
    onSelect: (BoatSelection) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Chip(
            title = "Tutte le barche",
            on = selection == BoatSelection.All,
            tag = "cal-chip-all",
            onClick = { onSelect(BoatSelection.All) },
        )
        for (boat in boats) {
            // Built once per boat and used both for the lit check and the click, so a tap sends
            // exactly the value that is later compared; what counts as a match rests on
            // BoatSelection's equality.
            val single = BoatSelection.Boats(listOf(boat.id))
            Chip(
                title = boat.name,
                on = selection == single,
                tag = "cal-chip-${boat.id}",
                onClick = { onSelect(single) },
            )
        }
    }
}

/** Pill-shaped selectable chip. */
@Composable
private fun Chip(
    title: String,
    on: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The radius is far above half of the minimum 38dp height, so the corners clamp to half the
    // chip's height (19dp at 38dp) and the ends are fully round.
    val shape = RoundedCornerShape(99.dp)

    // Clip comes before background so the fill takes the pill shape, and padding comes last so the
    // horizontal inset sits inside the coloured, tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(if (on) BkColor.ink else BkColor.card)
            .border(1.dp, if (on) Color.Transparent else BkColor.line, shape)
            .calTap(role = Role.Tab, onClick = onClick)
            .semantics {
                // Exposes the on-state to accessibility services and to tests that find chips by
                // their tag.
                selected = on
            }
            .testTag(tag)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line only, so a long boat name is cut off rather than making the chip taller.
        Text(
            text = title,
            maxLines = 1,
            style = TextStyle(
                color = if (on) Color.White else BkColor.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/*
 * Builds small controls for the calendar screen: a square icon button for navigation and a one-row
 * legend that pairs each booking state with a colour swatch. NavButton and LegendItem both clip to
 * a rounded shape, fill the background, then draw a border with that same shape.
 */
// -------------------- Controlli --------------------
@Composable
private fun NavButton(icon: ImageVector, label: String, tag: String, onClick: () -> Unit) {
    // One shape is shared by clip and border so the fill and the outline meet at the same corners.
    val shape = RoundedCornerShape(10.dp)
    // Clip comes before background so the fill is rounded, and semantics gives the whole 38dp box
    // its spoken label.
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(shape)
            .background(BkColor.fieldBg)
            .border(1.dp, BkColor.line, shape)
            .calTap(onClick = onClick)
            .semantics { contentDescription = label }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The icon's description is null because the enclosing box already carries the label, so
        // screen readers announce it once.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = BkColor.ink,
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun Legend(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem("libero", CalendarPalette.freeBg, CalendarPalette.free)
        LegendItem("uscite", CalendarPalette.bookedBg, CalendarPalette.booked)
        LegendItem("in attesa", CalendarPalette.waitBg, CalendarPalette.wait)
        // The closed state uses a transparent stroke, so unlike the other three swatches it shows
        // no visible outline.
        LegendItem("chiuso", CalendarPalette.closed, Color.Transparent)
    }
}

@Composable
private fun LegendItem(text: String, fill: Color, stroke: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        val shape = RoundedCornerShape(3.dp)
        Box(
            modifier = Modifier
                .size(11.dp)
                .clip(shape)
                .background(fill)
                .border(1.dp, stroke, shape),
        )
        // With maxLines at 1, a long label is cut off instead of wrapping, which keeps the legend
        // to one row.
        Text(
            text,
            maxLines = 1,
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/*
 * Draws one calendar day cell as a rounded box. Its background, text colour and strike-through
 * follow the day's state string and whether the day is past or closed, and up to three coloured
 * dots sit under the day number. The key string feeds the visible number, the accessibility label
 * and the test tag. Taps go through calTap, and selection shows as an ink border plus a semantics
 * flag.
 */
@Composable
private fun DayCell(
    key: String,
    day: CalendarDay,
    inMonth: Boolean,
    isToday: Boolean,
    isPast: Boolean,
    selected: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isClosed = day.state == "closed"
    // Branch order matters: closed beats past, and past beats booked or waiting, so a closed day
    // in the past keeps the closed colour; any unmatched state falls back to the free background.
    val bg = when {
        isClosed -> CalendarPalette.closed
        isPast -> CalendarPalette.past
        day.state == "booked" -> CalendarPalette.bookedBg
        day.state == "waiting" -> CalendarPalette.waitBg
        else -> CalendarPalette.freeBg
    }
    val textColor = when {
        isClosed -> BkColor.muted
        isPast -> BkColor.faint
        else -> BkColor.ink
    }
    // Accessibility label: day title, state, and "today" marker joined by commas.
    val a11yLabel = buildList {
        add(CalendarText.dayTitle(key))
        // Only booked days read day.outings, and exactly 1 takes the singular, so 3 outings gives
        // "3 uscite"; an unknown state reads as free, matching the background fallback.
        add(
            when (day.state) {
                "booked" -> if (day.outings == 1) "1 uscita" else "${day.outings} uscite"
                "closed" -> "chiuso"
                "waiting" -> "richiesta in attesa"
                else -> "libero"
            },
        )
        if (isToday) add("oggi")
    }.joinToString(", ")
    // Days outside the shown month stay tappable but fade to 38% opacity; the border is always
    // applied and is simply transparent when the day is not selected.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (inMonth) 1f else 0.38f)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(
                width = 2.dp,
                color = if (selected) BkColor.ink else Color.Transparent,
                shape = RoundedCornerShape(10.dp),
            )
            .calTap(onClick = onTap)
            .semantics {
                contentDescription = a11yLabel
                // The qualifier is required because the parameter named selected shadows the
                // semantics property of the same name.
                this.selected = selected
            }
            .testTag("cal-day-$key"),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // For a key ending in "07", the round trip through Int drops the leading zero and
            // shows "7"; a non-numeric ending shows blank text instead of failing.
            Text(
                // Day of month taken from the last two characters of the key.
                text = key.takeLast(2).toIntOrNull()?.toString() ?: "",
                style = TextStyle(
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = if (inMonth) FontWeight.Bold else FontWeight.SemiBold,
                    textDecoration = if (isClosed) TextDecoration.LineThrough else null,
                ),
            )
            // The row keeps at least 5dp height even with no dots, so day numbers line up across
            // cells; only the first three dots are drawn, and the row dims for past days.
            Row(
                modifier = Modifier.heightIn(min = 5.dp).alpha(if (isPast) 0.5f else 1f),
                horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                day.dots.take(3).forEach { kind ->
                    Box(
                        Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(CalendarPalette.dot(kind)),
                    )
                }
            }
        }
        // Drawn after the column inside the Box, so the azure today marker sits on top in the
        // top-right corner.
        if (isToday) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(BkColor.azure),
            )
        }
    }
}

/*
 * Renders the detail panel for one calendar day from a month response. It reads the day record,
 * that day's outings and whether the date is past, then stacks a header row, one card per outing
 * and a conditional bottom block. Every user action is passed up through a callback that receives
 * this panel's dateKey or the tapped outing, so the caller owns navigation and state changes. The
 * busy flag and isPast are only forwarded to the free box.
 */
// Lays out a day's title, weather, hours pill, outings and either the free box or an empty note.
@Composable private fun DayPanel(
    api: SkipperApi,
    response: CalendarMonthResponse,
    dateKey: String,
    busy: Boolean,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenHoursFor: (String) -> Unit,
    onNewFor: (String) -> Unit,
    onToggleFor: (Boolean, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three lookups use the same dateKey, so the header, cards and bottom block always
    // describe one day; they are recomputed on every recomposition.
    val day = response.day(dateKey); val list = response.outingsOn(dateKey); val isPast = response.isPast(dateKey)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title column take the leftover row width, which keeps HoursPill
            // at its own size at the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    CalendarText.dayTitle(dateKey),
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                    modifier = Modifier.semantics { heading() },
                )
                // The weather row appears only when the day has weather. The icon has no content
                // description, so accessibility services read only the text line.
                day.weather?.let { weather ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Air,
                            contentDescription = null,
                            tint = BkColor.muted,
                            modifier = Modifier.size(13.dp),
                        )
                        Text(
                            CalendarText.weatherLine(weather),
                            style = TextStyle(
                                color = BkColor.muted,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }
            // The lambda captures dateKey, so a tap reports this panel's date rather than the
            // current selection.
            HoursPill({ onOpenHoursFor(dateKey) })
        }
        // key(outing.id) ties each card's composition state to its outing, so reordering or
        // removing outings does not hand one card's state to another.
        list.forEach { outing ->
            key(outing.id) { CalendarOutingCard(api, outing, { onOpenOuting(outing) }) }
        }
        // A note takes precedence and shows the free box even when outings exist. With no note and
        // no outings the empty text appears; with no note and, say, two outings, nothing follows
        // the cards.
        if (day.note != null) {
            // The two toggle lambdas differ only in the Boolean passed to onToggleFor, true then
            // false, in CalendarFreeBox's parameter order.
            CalendarFreeBox(
                day, isPast, busy,
                { onNewFor(dateKey) },
                { onToggleFor(true, dateKey) },
                { onToggleFor(false, dateKey) },
            )
        } else if (list.isEmpty()) {
            Text(
                "Nessuna uscita",
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
    }
}

/*
 * Draws a rounded, outlined pill that runs the caller's onClick when tapped and is found in UI
 * tests by the tag "cal-hours".
 */
// Tappable pill with a clock icon, a label and a chevron.
@Composable
private fun HoursPill(onClick: () -> Unit) {
  // Modifier order matters: clip comes before background, so the fill takes the rounded shape. The
  // 99.dp radius is more than half the 40.dp minimum height, so the ends stay fully round. Padding
  // comes last, so it sits inside the bordered area that calTap receives.
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(5.dp),
    modifier = Modifier
      .heightIn(min = 40.dp)
      .clip(RoundedCornerShape(99.dp))
      .background(BkColor.card)
      .border(1.dp, BkColor.line, RoundedCornerShape(99.dp))
      .calTap(onClick = onClick)
      .testTag("cal-hours")
      .padding(horizontal = 12.dp),
  ) {
    // Both icons pass a null content description, so only the text label is announced.
    Icon(Icons.Filled.Schedule, null, Modifier.size(15.dp), tint = BkColor.ink)
    Text("Orario", style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold))
    // The chevron is tinted faint, not ink, which keeps the label the most prominent element.
    Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.faint)
  }
}

/*
 * Renders one calendar outing as a tappable card. It has a status-colored strip on the left edge,
 * a heading row with time, boat, title and amount, optional muted metadata, and a bottom row with
 * the client name, a status pill and an optional WhatsApp action. Texts come from CalendarText,
 * colors from CalendarPalette, and the chat link from ClientContact. Tapping the card calls
 * onOpen, while the WhatsApp pill passes openUrl, the link, api and outing to
 * outingCardContactAction.
 * Test tags include outing.id, so each card and its action can be located individually.
 */
@Composable
fun CalendarOutingCard(api: SkipperApi, outing: CalendarOuting, onOpen: () -> Unit) {
  // Card di un'uscita: barra colorata a sinistra secondo lo stato,
  // titolo in evidenza, meta in grigio.
  val openUrl = rememberOpenUrl()
  val neutralShape = RoundedCornerShape(16.dp)
  // Only non-null, non-empty parts are joined with " · ". For example, time "09:30", no boat and
  // title "Sunset" give "09:30 · Sunset". If every part is missing, the heading is an empty
  // string.
  val heading = listOfNotNull(outing.time, outing.boatName, outing.title)
    .filter { it.isNotEmpty() }
    .joinToString(" · ")
  val amount = CalendarText.amount(outing)
  val metadata = CalendarText.meta(outing)
  // Both arguments are null when the outing has no guest. A null result hides the whole WhatsApp
  // action further down.
  val whatsAppUrl = ClientContact.whatsAppUrl(
    outing.guest?.whatsappUrl,
    outing.guest?.phone,
  )
  // The pair is destructured as foreground then background, and both are used only for the status
  // pill.
  val (tagFg, tagBg) = CalendarPalette.tag(outing.status)
  val accent = CalendarPalette.accent(outing.status)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(neutralShape)
      .background(BkColor.card)
      .border(1.dp, BkColor.line, neutralShape)
      .drawBehind {
        // The strip spans the full card height and is 4 dp wide from the left edge. It is drawn
        // over the card background inside the rounded clip, so its corners follow the card. The 16
        // dp start padding keeps the text clear of it.
        drawRect(color = accent, size = size.copy(width = 4.dp.toPx()))
      }
      .calTap { onOpen() }
      .testTag("cal-outing-${outing.id}")
      .padding(start = 16.dp, end = 14.dp, top = 13.dp, bottom = 13.dp),
    verticalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Weight 1 gives the heading all leftover width, so the amount keeps its natural width at
      // the right. A long heading wraps to two lines, then ends in an ellipsis.
      Text(
        text = heading,
        modifier = Modifier.weight(1f),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold),
      )
      if (amount.isNotEmpty()) {
        Text(
          text = amount,
          maxLines = 1,
          style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold),
        )
      }
    }
    if (metadata.isNotEmpty()) {
      Text(
        text = metadata,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium),
      )
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // This weighted row absorbs the free width, which pushes the WhatsApp pill to the right edge
      // of the card.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // An empty name is treated like a missing one, so no blank text is laid out.
        val clientName = outing.guest?.name?.takeIf { it.isNotEmpty() }
        if (clientName != null) {
          // A non-filling weight lets a long name shrink and ellipsize without stretching. This
          // keeps the status pill right next to it rather than pushed to the far side.
          Text(
            text = clientName,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
          )
        }
        Text(
          text = outing.statusLabel,
          modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(tagBg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
          maxLines = 1,
          style = TextStyle(color = tagFg, fontSize = 11.sp, fontWeight = FontWeight.Bold),
        )
      }
      // The outer row is the clickable area with a 40 dp minimum height, which gives a larger
      // touch target than the smaller visible pill inside it.
      if (whatsAppUrl != null) {
        // Azione WhatsApp a destra, nella stessa riga di cliente e stato.
        Row(
          modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(99.dp))
            .calTap {
              outingCardContactAction(openUrl, whatsAppUrl, api, outing)
            }
            .semantics(mergeDescendants = false) {
              contentDescription = "WhatsApp al cliente"
            }
            .testTag("cal-whatsapp-${outing.id}"),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Row(
            modifier = Modifier
              .clip(RoundedCornerShape(99.dp))
              .background(CalendarPalette.freeBg)
              .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // No description is set here because the clickable row already announces the action.
            Icon(
              imageVector = Icons.AutoMirrored.Filled.Chat,
              contentDescription = null,
              modifier = Modifier.size(13.dp),
              tint = CalendarPalette.free,
            )
            Text(
              text = "WhatsApp",
              style = TextStyle(color = CalendarPalette.free, fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
          }
        }
      }
    }
  }
}

/*
 * Renders the calendar card for a day with a note, and holds a helper that opens the WhatsApp link
 * and then logs the contact. The card's look depends on whether the day is closed and whether
 * it is busy. Its actions depend on whether the day is past or closed, and each action is passed
 * in as a callback. A past day shows no buttons. A closed day offers reopening. An open day offers
 * a new outing, which `showsNew` can hide, and closing the day.
 */
/**
 * Calls `openUrl` before logging, so the link opens even if logging fails afterwards. The
 * guest's phone is passed as null when the outing has no guest.
 */
private fun outingCardContactAction(openUrl: (String) -> Unit, url: String, api: SkipperApi, outing: CalendarOuting) {
    openUrl(url)
    // Log the click as a client contact attempt over WhatsApp.
    ClientContact.log(api, outing.guest?.phone, null, "whatsapp", null)
}

@Composable
fun CalendarFreeBox(
    day: CalendarDay, past: Boolean, busy: Boolean,
    onNew: () -> Unit, onClose: () -> Unit, onReopen: () -> Unit,
    showsNew: Boolean = true,
) {
    // Used only to clip; the dashed outline builds its own matching 16dp radius.
    val shape = RoundedCornerShape(16.dp)
    // Read in composable scope so the draw lambda captures a plain value.
    val line2 = BkColor.line2
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (day.closed) CalendarPalette.closed.copy(alpha = 0.45f) else BkColor.card)
            .drawBehind {
                // Matches the clip shape's 16dp so the dashes follow the rounded edge; dashes are
                // 5dp on, 4dp off.
                val cr = CornerRadius(16.dp.toPx())
                drawRoundRect(
                    color = line2,
                    cornerRadius = cr,
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .alpha(if (busy) 0.6f else 1f)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally)) {
            // The free colour is used only when the day is open and not past; a closed or past day
            // gets the faint tint.
            Icon(
                if (day.closed) Icons.Filled.Lock else Icons.Filled.WbSunny,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (!day.closed && !past) CalendarPalette.free else BkColor.faint,
            )
            // A null note shows as an empty line.
            Text(
                day.note ?: "",
                textAlign = TextAlign.Center,
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // Past is checked first, so a past closed day offers no reopen either.
        if (past) {
            // Past days offer no actions.
        } else if (day.closed) {
            // Receives `!busy`, the same flag that dims the card.
            BoxPill("Riapri", Icons.Filled.LockOpen, false, !busy, "cal-reopen", onReopen)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // `showsNew` hides only the new-outing pill; an open future day always offers
                // closing.
                if (showsNew) {
                    BoxPill("Nuova uscita", Icons.Filled.Add, true, !busy, "cal-new", onNew)
                }
                // Close the whole day.
                BoxPill("Chiudi il giorno", null, false, !busy, "cal-close-day", onClose)
            }
        }
    }
}

/*
 * Draws a rounded pill button: a row with an optional icon and a one-line bold title, whose
 * background, border and content colour all switch together on the filled flag.
 */
// Pill-shaped tappable box with a single-line title, an optional icon,
// and a filled variant that inverts the colours.
@Composable
private fun BoxPill(
    title: String,
    icon: ImageVector?,
    filled: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit
) {
    // The 99.dp radius exceeds half the 42.dp minimum height, so the ends are fully round; one
    // shape serves both clip and border so they line up.
    val shape = RoundedCornerShape(99.dp)
    // Clip precedes background so the fill follows the pill, and padding comes last so the
    // tappable, tagged area includes it.
    Row(
        modifier = Modifier
            .heightIn(min = 42.dp)
            .clip(shape)
            .background(if (filled) BkColor.ink else BkColor.card)
            .border(1.dp, if (filled) Color.Transparent else BkColor.line2, shape)
            .calTap(enabled, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and title share one tone so both invert together: white on the ink fill, ink on the
        // card fill.
        val tone = if (filled) Color.White else BkColor.ink
        if (icon != null) {
            // A null contentDescription leaves the title to carry the meaning.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = tone)
        }
        Text(
            text = title,
            maxLines = 1,
            style = TextStyle(
                color = tone,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/*
 * Renders the home block for today's outings. It shows a header with today's count and a link to
 * the calendar, one card per outing, the day's note box when there is a note, and a spinner or
 * error text while no data is available. Calendar data comes from a state holder built from the
 * api. It loads once when first shown and reloads when reloadToken changes or after a day action.
 * Day actions close or reopen today through toggleDay on this composable's coroutine scope, call
 * onMutated before reloading, and report the outcome through a local toast.
 */
@Composable
fun HomeTodayOutings(
    api: SkipperApi,
    reloadToken: Int,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenCalendar: () -> Unit,
    onNewOuting: (definiteId: String?) -> Unit,
    onMutated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Day actions launch on this scope, so their coroutines are tied to this composable's
    // lifetime in the composition.
    val scope = rememberCoroutineScope()

    val state = rememberCalendarState(api)
    // True while a day action is in flight: it dims the free box and drops further taps.
    val sending = remember { mutableStateOf(false) }
    // Toast mostrato dopo le azioni sul giorno.
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState

    // Keyed on Unit, so the load runs once when the composable enters the composition and not on
    // recomposition; later refreshes come from reloadToken or day actions.
    LaunchedEffect(Unit) { state.load() }

    // Segue `reloadToken` per ricaricare la vista quando cambia.
    FollowReloadToken(state, reloadToken)

    // Titolo col conteggio delle uscite di oggi; senza conteggio mentre carica.
    val current = state.current
    // n is null only while current is null, so the title drops the count until data exists. For
    // example, 3 outings give "Oggi in mare · 3 uscite", while exactly 1 uses the singular form.
    val title = when (val n = current?.outingsOn(current.today)?.size) {
        null -> "Oggi in mare"
        0    -> "Oggi in mare · nessuna uscita"
        1    -> "Oggi in mare · 1 uscita"
        else -> "Oggi in mare · $n uscite"
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title the leftover width so the link stays at the end, and a
            // long title is cut with an ellipsis on one line.
            Text(
                title.uppercase(),
                modifier = Modifier.weight(1f),
                style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.61.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The minimum height of 36dp makes the link's tap area taller than its text.
            Row(
                Modifier
                    .heightIn(min = 36.dp)
                    .calTap(onClick = onOpenCalendar)
                    .testTag("home-see-calendar"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "Vedi calendario",
                    style = TextStyle(color = BkColor.azure, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
                )
                // The chevron has no content description, so accessibility services read only the
                // "Vedi calendario" text.
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.azure)
            }
        }

        if (current != null) {
            val day = current.today
            // Each card is keyed by outing id, so remembered state inside a card follows its
            // outing if today's list changes order or size.
            current.outingsOn(day).forEach { outing ->
                key(outing.id) {
                    // Remembering on onOpenOuting and outing reuses the same lambda across
                    // recompositions until either changes, so the card is not handed a new
                    // callback each time.
                    val onTap = remember(onOpenOuting, outing) { { onOpenOuting(outing) } }
                    CalendarOutingCard(
                        api,
                        outing,
                        onTap,
                    )
                }
            }
            // The day entry is read separately from the outings because only its note decides
            // whether the free box appears.
            val d = current.day(day)
            // La casella libera compare solo se il giorno ha una nota.
            if (d.note != null) {
                CalendarFreeBox(
                    d, false, sending.value,
                    {},
                    // "Chiudi il giorno" and "Riapri" close and reopen today, as in the calendar.
                    { closeDayFromHome(scope, api, state, day, onMutated, sending, toastState) },
                    { reopenDayFromHome(scope, api, state, day, onMutated, sending, toastState) },
                    false,
                )
            }
        } else {
            // Mai mostrare "nessuna uscita" mentre non sappiamo: o stiamo
            // caricando (spinner) o è fallito (errore).
            when {
                // The elvis gives Text a non-null String, because state.error is another object's
                // property and is not smart-cast after the null check.
                state.error != null -> Text(
                    state.error ?: "",
                    modifier = Modifier.padding(horizontal = 6.dp),
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                )
                else -> Box(Modifier.fillMaxWidth().heightIn(min = 90.dp), Alignment.Center) {
                    // The box is at least 90dp tall, so the spinner keeps some room before data
                    // arrives.
                    CircularProgressIndicator(color = BkColor.azure)
                }
            }
        }

        // Dismissing the toast sets it back to null, which removes it from the column on the next
        // recomposition.
        toast?.let { td ->
            BkToast(td, { toast = null }, Modifier.fillMaxWidth())
        }
    }
}

/*
 * Shows a bottom sheet for one booking, loaded by id. The load runs in a coroutine tied to the id
 * and fills either the booking or an error message. Once the booking exists, the whole view is
 * handed to BkBookingSheet; until then a fallback sheet shows a spinner or the error. The two
 * private helpers forward to toggleDay with a fixed close or reopen direction, passing the sending
 * flag's current value and setters that write back into the sending and toast states.
 */
// Closes the day from the home outings list.
private fun closeDayFromHome(
    scope: CoroutineScope,
    apiClient: SkipperApi,
    state: CalendarState,
    date: String,
    onChanged: () -> Unit,
    sending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) = toggleDay(scope, apiClient, state, true, date, sending.value, { sending.value = it }, { toast.value = it }, onChanged)

// Reopens the day from the home outings list.
private fun reopenDayFromHome(
    scope: CoroutineScope,
    apiClient: SkipperApi,
    state: CalendarState,
    date: String,
    onChanged: () -> Unit,
    sending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) = toggleDay(scope, apiClient, state, false, date, sending.value, { sending.value = it }, { toast.value = it }, onChanged)

// Loads the booking by id and shows it in the booking sheet; until then a spinner,
// or the load error with a close button, is shown instead.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarBookingSheet(
    api: SkipperApi,
    bookingId: String,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
) {
    // Both values survive recomposition; while both are null the load is still running.
    var booking by remember { mutableStateOf<DepartureBooking?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on bookingId, so a new id cancels the running load and starts another.
    LaunchedEffect(bookingId) {
        try {
            booking = api.booking(bookingId).booking
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation, from a new id or from leaving the composition, stops
            // the coroutine instead of being caught below and shown as an error.
            throw exception
        } catch (exception: Exception) {
            // An exception with a null message still gets a readable fallback text.
            error = exception.message ?: "Prenotazione non caricata."
        }
    }
    // Copied to a local value because the delegated property cannot be smart-cast to non-null.
    val current = booking
    if (current != null) {
        // Remembered per onChanged so the adapter lambda stays the same across recompositions; the
        // submitted booking is ignored and only onChanged is called.
        val onSubmitted = remember(onChanged) { { _: DepartureBooking -> onChanged() } }
        BkBookingSheet(
            api,
            current,
            "Uscita privata",
            onSubmitted,
            onDismiss,
            onOpenChat,
        )
        // Returning here keeps the loading or error sheet from also being drawn.
        return
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BkColor.screen,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp)
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no error the spinner shows; a failed load replaces it with the message.
            val message = error
            if (message == null) {
                CircularProgressIndicator(
                    modifier = Modifier.testTag("cal-booking-loading"),
                    color = BkColor.azure,
                )
                Text(
                    "Carico la prenotazione…",
                    style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                )
            } else {
                Text(
                    message,
                    modifier = Modifier.testTag("cal-booking-error"),
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
                // The close button uses the same onDismiss as a swipe or outside tap.
                BkGhostButton("Chiudi", onDismiss, Modifier.padding(horizontal = 48.dp))
            }
        }
    }
}

/*
 * Draws the calendar screen's pull-to-refresh indicator as a BoxScope extension, so it can only be
 * called inside a Box, and it takes its colors from the app's design palette.
 */
// Pull-to-refresh indicator pinned to the top center of the calendar.
@Composable
private fun BoxScope.pullToRefreshIndicator(state: PullToRefreshState, isRefreshing: MutableState<Boolean>) {
    // Reading isRefreshing.value during composition subscribes to that state, so toggling it
    // recomposes the indicator between tracking the pull and spinning.
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = isRefreshing.value,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = BkColor.card,
        color = BkColor.azure,
    )
}

/*
 * Renders one calendar month as a rounded card with a header, Monday-first weekday labels, a grid
 * of days and a legend. State lives outside: the month data, the selected day and the loading flag
 * come in as parameters. Taps leave through callbacks, a date string for a day and a signed step
 * for month navigation. Each cell's flags come from helper calls on the response.
 */
// Draws the month card: its header with navigation buttons, the weekday labels and the grid of days.
@Composable
private fun MonthCard(
    response: CalendarMonthResponse,
    selectedDay: String?,
    loadingMonth: Boolean,
    onPickDay: (String) -> Unit,
    onMonthNav: (delta: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape serves clip, background and border, so fill and outline share the 20dp corners;
    // clipping before background keeps the fill inside the rounding.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier =
            modifier
                .clip(shape)
                .background(BkColor.card)
                .border(1.dp, BkColor.line, shape)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                response.monthLabel,
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
            )
            // The spinner shows next to the label only while loadingMonth is true; the current
            // grid stays drawn meanwhile.
            if (loadingMonth) {
                CircularProgressIndicator(Modifier.size(14.dp), color = BkColor.azure, strokeWidth = 2.dp)
            }
            // The weighted spacer takes all free width, pushing both buttons to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            // The buttons send a relative step, -1 or +1, not a target month, so the caller works
            // out which month to load.
            NavButton(Icons.Filled.ChevronLeft, "Mese precedente", "cal-prev") { onMonthNav(-1) }
            NavButton(Icons.Filled.ChevronRight, "Mese successivo", "cal-next") { onMonthNav(+1) }
        }
        Spacer(Modifier.size(2.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Labels run Monday to Sunday and each takes weight 1f like a day cell, so they line
            // up with the grid columns only if the grid also starts on Monday.
            listOf("LUN", "MAR", "MER", "GIO", "VEN", "SAB", "DOM").forEach { d ->
                Text(
                    d,
                    modifier = Modifier.weight(1f),
                    style =
                        TextStyle(
                            color = BkColor.faint,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.6.sp,
                        ),
                    textAlign = TextAlign.Center,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // chunked(7) cuts the flat grid into weeks; 42 dates give six rows of seven.
            response.grid.chunked(7).forEach { week ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Today and selection are plain string equality, so dates must share one
                    // format; a null selectedDay matches no cell.
                    week.forEach { date ->
                        DayCell(
                            key = date,
                            day = response.day(date),
                            inMonth = response.inMonth(date),
                            isToday = date == response.today,
                            isPast = response.isPast(date),
                            selected = date == selectedDay,
                            onTap = { onPickDay(date) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // The legend closes the card, 4dp below the last week.
        Legend(modifier = Modifier.padding(top = 4.dp))
    }
}
