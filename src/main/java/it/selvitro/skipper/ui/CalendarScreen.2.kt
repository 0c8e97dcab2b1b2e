/*
 * Shows the skipper calendar, built on a state object from rememberCalendarState that is loaded
 * once when the screen enters composition, again whenever FollowReloadToken reacts to reloadToken,
 * and on every pull-to-refresh. Day toggles go through toggleDay, which reads and writes the
 * shared busy flag and posts results to the toast. Choosing a closure period raises a sheet;
 * applying it invalidates the state, reloads it in the background and reports the change through
 * onMutated.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect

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
    var resetToast by remember { mutableStateOf<BkToastData?>(null) }
    // Shared by the refresh box and its indicator so both show the same refreshing status.
    var refreshing by remember { mutableStateOf(false) }

    // Toggles a day through toggleDay, reporting results in the toast.
    fun mutate(on: Boolean, day: String) {
        // busy is passed by value, as read at the time of the call, so toggleDay changes it only
        // through the setter lambda.
        toggleDay(scope, api, state, on, day, busy, { busy = it }, { resetToast = it }, onMutated)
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
                        state.load()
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
                onToggleDay = { on, day -> mutate(on, day) },
            )
        }

        // Feedback toast above the navigation bar.
        BkToast(
            data = resetToast,
            onDismiss = { resetToast = null },
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = bottomPad + 18.dp),
        )
    }

    // The sheet is edited against the currently selected boat.
    if (closureSheet) {
        // On apply, the state is invalidated before the reload is launched, and because load runs
        // in scope, setOwnMutation and onMutated run before that reload finishes.
        ClosurePeriodSheet(
            api = api,
            boatCode = state.selectedBoatId,
            operatorName = operatorName,
            onDismiss = { closureSheet = false },
            onApplied = {
                state.invalidate()
                scope.launch { state.load() }
                state.setOwnMutation(true)
                onMutated()
            },
        )
    }
}
