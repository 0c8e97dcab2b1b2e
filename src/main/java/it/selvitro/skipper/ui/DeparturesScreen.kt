/*
 * Shows the list of upcoming shared departures for the next seven days, grouped under Italian day
 * headings, with a seat summary on each card. DeparturesScreen keeps the loaded list, loading
 * flag, refresh flag and error in Compose state, and every load goes through loadDepartures, which
 * writes back through setter lambdas. Loads start on first composition, on each change of
 * reloadToken and on pull-to-refresh. The list is then split with departuresByDay, and each group
 * becomes a day label followed by UpcomingDepartureCard items.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.UpcomingDeparture
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Day-of-week, day number and month name, spelled in Italian; the result is lower case until
 * departuresDayTitle capitalizes it.
 */
private val DEPARTURES_DAY_FORMAT = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)

/**
 * Parses an ISO yyyy-MM-dd wire date and returns the formatted day with its first letter
 * upper-cased. On any parse failure the raw input is returned, so the "—" key from departuresByDay
 * shows up as "—".
 */
fun departuresDayTitle(wire: String): String = runCatching {
    LocalDate.parse(wire).format(DEPARTURES_DAY_FORMAT)
        .replaceFirstChar { it.uppercase(Locale.ROOT) }
}.getOrDefault(wire)

/**
 * Zero and negative counts both read as full, and 1 takes the singular form; for example 3 gives
 * "3 liberi".
 */
fun freeSeatsLabel(seatsFree: Int): String = when {
    seatsFree <= 0 -> "Completo"
    seatsFree == 1 -> "1 libero"
    else -> "$seatsFree liberi"
}

/** How many departures still have at least one free seat. */
internal fun departuresWithFreeSeats(departures: List<UpcomingDeparture>): Int =
    departures.count { it.seatsFree > 0 }

/**
 * Groups departures by their wire date, in first-seen order; departures
 * without a date are grouped under "—".
 */
internal fun departuresByDay(departures: List<UpcomingDeparture>): List<Pair<String, List<UpcomingDeparture>>> =
    departures.groupBy { it.date ?: "—" }.toList()

/**
 * Upcoming departures for the next 7 days, with pull-to-refresh. Tapping a
 * card opens that departure through `onOpenDeparture`, passing its
 * `departureKey`.
 */
@Composable
fun DeparturesScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onOpenDeparture: (departureKey: String) -> Unit,
) {
    StatusBarIcons(dark = false)

    // A null list means nothing has loaded yet, which is not the same as an empty list; the when
    // below tells the two apart.
    var departures by remember { mutableStateOf<List<UpcomingDeparture>?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The first load runs with reset = true, so the full-screen spinner shows until the first
    // answer arrives.
    LaunchedEffect(Unit) { loadDepartures(api, { isLoading = it }, { departures = it }, { errorMessage = it }, reset = true) }
    // Reload without the spinner whenever the parent changes the token.
    var lastToken by remember { mutableStateOf(reloadToken) }
    // lastToken starts equal to the first reloadToken, so this effect skips its initial run and
    // does not repeat the load made just above. Later token changes reload with reset = false, and
    // the current list stays on screen meanwhile.
    LaunchedEffect(reloadToken) {
        if (reloadToken != lastToken) {
            lastToken = reloadToken
            loadDepartures(api, { isLoading = it }, { departures = it }, { errorMessage = it }, reset = false)
        }
    }

    // Only the top inset pads the whole column; the bottom navigation inset is added to the list's
    // own bottom padding, so the last card can scroll clear of the navigation bar.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = statusTop)) {
        BkAppBar("Tour & Posti", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        val list = departures
        // The spinner shows only while nothing has ever loaded, and the error state only when
        // loading ended with no list. Once a list exists, a failed reload keeps the old list
        // visible and the error message is not shown.
        when {
            isLoading && list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                BkEmptyState(Icons.Filled.Sailing, "Impossibile caricare le partenze", message = errorMessage)
            }
            else -> {
                val pullState = rememberPullToRefreshState()
                // The refresh coroutine sets refreshing around the load. It uses reset = true, but
                // isLoading does not bring back the spinner because the list is already non-null,
                // so only the pull indicator is visible.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = { scope.launch { refreshing = true; loadDepartures(api, { isLoading = it }, { departures = it }, { errorMessage = it }, reset = true); refreshing = false } },
                    modifier = Modifier.fillMaxSize(),
                    state = pullState,
                    indicator = {
                        PullToRefreshDefaults.Indicator(
                            state = pullState, isRefreshing = refreshing, modifier = Modifier.align(Alignment.TopCenter),
                            containerColor = BkColor.card, color = BkColor.azure,
                        )
                    },
                ) {
                    // The empty state sits in a vertically scrollable column so the pull gesture
                    // still has scrollable content to act on when there are no departures.
                    if (list.isEmpty()) {
                        Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            BkEmptyState(Icons.Filled.Waves, "Nessuna partenza in programma", message = "I tour condivisi dei prossimi giorni compariranno qui.")
                        }
                    } else {
                        Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(top = 14.dp, bottom = 24.dp + navBottom),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Groups keep the order in which each date first appears in the API
                            // list, so day headings follow the server's ordering.
                            for ((day, dayDepartures) in departuresByDay(list)) {
                                BkLabel(departuresDayTitle(day), Modifier.padding(top = 4.dp, bottom = 2.dp))
                                for (departure in dayDepartures) {
                                    UpcomingDepartureCard(dep = departure, onTap = { onOpenDeparture(departure.departureKey) })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The same load over state holders, as DeparturesRefresh.kt calls it. */
internal suspend fun loadUpcomingDepartures(
    api: SkipperApi, isLoading: MutableState<Boolean>, departures: MutableState<List<UpcomingDeparture>>, errorMessage: MutableState<String?>, reset: Boolean,
) = loadDepartures(api, { isLoading.value = it }, { departures.value = it }, { errorMessage.value = it }, reset)

/**
 * Shared loader for all three triggers. State changes happen only through the setter lambdas.
 * reset decides whether isLoading is raised first, but isLoading is always cleared at the end
 * because every exception is caught here.
 */
private suspend fun loadDepartures(
    api: SkipperApi,
    setLoading: (Boolean) -> Unit, setDepartures: (List<UpcomingDeparture>) -> Unit, setError: (String?) -> Unit,
    reset: Boolean,
) {
    if (reset) setLoading(true)
    try {
        // The argument asks for seven days of departures, matching the screen's range.
        val list = api.upcomingDepartures(7)
        setDepartures(list.departures)
        // A successful load clears any earlier error. On failure only the error is set and the
        // previous list is left as it was.
        setError(null)
    } catch (e: Exception) {
        // If the exception has no message, a generic Italian text is used instead.
        setError(e.message ?: "Errore di caricamento.")
    }
    setLoading(false)
}

@Composable
private fun UpcomingDepartureCard(dep: UpcomingDeparture, onTap: () -> Unit) {
    BkCard(Modifier.fillMaxWidth().bkNoRippleClickable(onTap), corner = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Row 1: title + time (left) · seat stat (right).
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted column takes the width left over by the seat figures on the right,
                // so long titles ellipsize rather than push the counts off the card.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        dep.title ?: "Tour condiviso",
                        style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Filled.Schedule, null, Modifier.size(11.dp), tint = BkColor.faint)
                        Text(dep.departureTime ?: "—", style = TextStyle(color = BkColor.azure2, fontSize = 12.5.sp, fontWeight = FontWeight.Black))
                        // The boat name and its separator dot are omitted when the name is null or
                        // empty.
                        if (!dep.boatName.isNullOrEmpty()) {
                            Text("· ${dep.boatName}", style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // The label is green while seats remain and amber at zero or below, using the
                    // same threshold as freeSeatsLabel.
                    Text(
                        freeSeatsLabel(dep.seatsFree),
                        style = BkType.numberStyle(17.sp, FontWeight.Black).copy(color = if (dep.seatsFree > 0) BkColor.ok else BkColor.amber),
                    )
                    // Raw taken/max counts, for example 3/8, shown with no clamping.
                    Text("${dep.seatsTaken}/${dep.seatsMax}", style = TextStyle(color = BkColor.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                }
            }
            // One mini-seat LED per seat when the capacity is between 1 and 16.
            if (dep.seatsMax in 1..16) {
                // FlowRow wraps the seats onto further lines when a row of 22dp boxes does not fit
                // the card width.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (i in 0 until dep.seatsMax) {
                        // Sold seats are the first seatsTaken positions. With 8 seats and 3 taken,
                        // indices 0 to 2 are filled and 3 to 7 are dashed; if seatsTaken is at
                        // least seatsMax, all are filled.
                        MiniSeat(sold = i < dep.seatsTaken)
                    }
                }
            }
            // Overall occupancy bar; clamped so the indicator never
            // receives an out-of-range fraction.
            LinearProgressIndicator(
                progress = { if (dep.seatsMax > 0) (dep.seatsTaken.toFloat() / dep.seatsMax).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = BkColor.teal, trackColor = BkColor.fieldBg,
            )
            // Row 2: service status chip · booking count · chevron.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip appears only when serviceStatusChip returns a label and tone pair for
                // the status; null means no chip.
                serviceStatusChip(dep.status)?.let { (label, tone) -> BkChip(label, tone = tone) }
                Text(
                    if (dep.bookingsCount == 1) "1 prenotazione" else "${dep.bookingsCount} prenotazioni",
                    style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                )
                // The weighted spacer pushes the chevron to the card's right edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(13.dp), tint = BkColor.faint)
            }
        }
    }
}

/** 22x22 mini-seat LED — filled teal when sold, dashed outline when free. */
@Composable
private fun MiniSeat(sold: Boolean) {
    val shape = RoundedCornerShape(6.dp)
    val fill = if (sold) {
        // Sold seats get a solid tinted fill in the rounded shape.
        Modifier.background(BkColor.tealBg, shape)
    } else {
        // Free seats draw only a dashed stroke behind the content, with the same 6dp corner radius
        // as the sold fill.
        Modifier.drawBehind {
            // Dashed outline: 6px dashes, 5px gaps.
            drawRoundRect(
                color = BkColor.line2,
                cornerRadius = CornerRadius(6.dp.toPx()),
                style = Stroke(
                    width = 1.2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)),
                ),
            )
        }
    }
    // The fill modifier is applied after size so both the background and the dashed outline cover
    // the full 22dp box.
    Box(Modifier.size(22.dp).then(fill), contentAlignment = Alignment.Center) {
        // The filled boat icon on teal marks a sold seat; the outlined icon in the line colour
        // marks a free one.
        Icon(
            if (sold) Icons.Filled.Sailing else Icons.Outlined.Sailing,
            null, Modifier.size(13.dp),
            tint = if (sold) BkColor.teal else BkColor.line2,
        )
    }
}
