/*
 * Renders the detail screen for one departure: it loads the departure and its weather through the
 * API, then shows a tour card, a seat occupancy card and a bookings list, with overlay sheets for
 * one booking or for selling seats. DepartureScreen keeps all state in remembered Compose state
 * and passes setter and getter lambdas to loadDeparture, which runs on first composition, on retry
 * and after a sale. A booking edit patches the loaded detail in place, while a sale triggers a
 * full reload; both then call onMutated. Booking colours come from one palette indexed modulo its
 * size, shared by the seat grid, the legend and the booking rows.
 */
package it.selvitro.skipper.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.seatGroups
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/**
 * Callers index this with i % size, so any number of groups wraps around: the sixth booking (index
 * 5) reuses azure.
 */
val SEAT_GROUP_PALETTE =
    listOf(BkColor.azure, BkColor.teal, BkColor.amber, BkColor.violet, BkColor.ok)

/**
 * departureKey selects the departure to load; onOpenExternal receives the id of external bookings,
 * and onMutated fires after a booking edit or a seat sale.
 */
@Composable
fun DepartureScreen(
    api: SkipperApi,
    departureKey: String,
    onBack: () -> Unit,
    onOpenExternal: (String) -> Unit = {},
    onMutated: () -> Unit = {},
) {
    StatusBarIcons(false)
    // Starts true so the first frame shows the spinner rather than the error state.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf<DepartureDetail?>(null) }
    var weatherHour by remember { mutableStateOf<WeatherHour?>(null) }
    var weatherAssessment by remember { mutableStateOf<String?>(null) }
    var weatherFailed by remember { mutableStateOf(false) }
    // A non-null openBooking shows the booking sheet, and sellSeats shows the sale sheet; both are
    // drawn after the main column, so they sit on top of it.
    var openBooking by remember { mutableStateOf<DepartureBooking?>(null) }
    var sellSeats by remember { mutableStateOf(false) }
    // Retry and post-sale reloads start from click callbacks outside composition, so they need
    // this scope instead of LaunchedEffect.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition. The getter lambda lets
    // loadDeparture read the detail it has just stored.
    LaunchedEffect(Unit) { loadDeparture(api, departureKey, { loading = it }, { detail }, { detail = it }, { error = it }, { weatherHour = it }, { weatherAssessment = it }, { weatherFailed = it }) }

    // Added to the scroll content's bottom padding so the last card clears the navigation bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
    ) {
        BkAppBar("Partenza", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        // The spinner shows only while no detail exists, so during a reload the previous content
        // stays visible. A null detail after loading means the load failed, which gives the error
        // state.
        when {
            loading && detail == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            detail == null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                BkEmptyState(Icons.Filled.DirectionsBoat, "Impossibile caricare la partenza", message = error)
                // Reruns the same load; the empty state shows the exception message stored by
                // loadDeparture.
                BkGhostButton("Riprova", { scope.launch { loadDeparture(api, departureKey, { loading = it }, { detail }, { detail = it }, { error = it }, { weatherHour = it }, { weatherAssessment = it }, { weatherFailed = it }) } }, Modifier.padding(horizontal = 24.dp))
            }
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(top = 14.dp, bottom = 24.dp + bottomInset),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The earlier branches guarantee detail is non-null here.
                val dep = detail!!
                TourCard(dep, weatherHour, weatherAssessment, weatherFailed)
                SeatsCard(dep) { sellSeats = true }
                // External bookings go to onOpenExternal by id instead of opening the in-screen
                // sheet.
                BookingsCard(api, dep.bookings, onOpen = { if (it.isExternal) onOpenExternal(it.id) else openBooking = it })
            }
        }
    }

    // Replaces the booking whose id matches the update, keeping list order, without refetching.
    // Only the bookings list changes; the rest of detail stays as loaded.
    openBooking?.let { b ->
        BkBookingSheet(
            api, b,
            departureTitle = detail?.title ?: "Partenza",
            onMutated = { updated ->
                detail = detail?.copy(bookings = detail!!.bookings.map { if (it.id == updated.id) updated else it })
                onMutated()
            },
            onClose = { openBooking = null },
        )
    }
    // After a sale, a full reload refreshes seat counts and bookings. onMutated runs right away,
    // because launch returns before the reload finishes, and the sheet stays open until onClose.
    if (sellSeats) {
        detail?.let { dep ->
            NewSeatsSheet(
                api, dep,
                onSold = { scope.launch { loadDeparture(api, departureKey, { loading = it }, { detail }, { detail = it }, { error = it }, { weatherHour = it }, { weatherAssessment = it }, { weatherFailed = it }) }; onMutated() },
                onClose = { sellSeats = false },
            )
        }
    }
}

/** The same load over state holders, as DepartureLoad.kt calls it. */
internal suspend fun loadDepartureScreen(
    api: SkipperApi, departureKey: String, isLoading: MutableState<Boolean>, detail: MutableState<DepartureDetail?>, errorMessage: MutableState<String?>,
    weatherHour: MutableState<WeatherHour?>, weatherAssessment: MutableState<String?>, weatherFailed: MutableState<Boolean>,
) = loadDeparture(
    api, departureKey, { isLoading.value = it }, { detail.value }, { detail.value = it }, { errorMessage.value = it },
    { weatherHour.value = it }, { weatherAssessment.value = it }, { weatherFailed.value = it },
)

// Loads the departure, then the weather forecast for its date and departure time.
private suspend fun loadDeparture(
    api: SkipperApi, departureKey: String,
    setLoading: (Boolean) -> Unit, getDetail: () -> DepartureDetail?, setDetail: (DepartureDetail?) -> Unit, setError: (String?) -> Unit,
    setWeatherHour: (WeatherHour?) -> Unit, setWeatherAssessment: (String?) -> Unit, setWeatherFailed: (Boolean) -> Unit,
) {
    // Any detail already loaded is kept, so a reload does not blank the screen.
    setLoading(true)
    try {
        // The error is cleared only after a successful fetch, so a retry that fails keeps an error
        // message.
        setDetail(api.departure(departureKey)); setError(null)
    } catch (e: Exception) {
        // On failure the previous detail, if any, is left in place; the fallback text covers
        // exceptions without a message.
        setError(e.message ?: "Errore di caricamento.")
    }
    setLoading(false)
    // With no detail, after a failed first load, the weather is skipped. After a failed reload
    // with old detail, the weather is fetched again for that old departure.
    val departure = getDetail() ?: return
    // The hour shown comes from weatherHourAt over the day's hours and the departure time. A
    // weather failure only sets the flag and never touches the departure error.
    runCatching { api.weather(departure.date) }
        .onSuccess { day -> setWeatherHour(weatherHourAt(day.hours, departure.departureTime)); setWeatherAssessment(day.summary?.assessment); setWeatherFailed(false) }
        .onFailure { setWeatherFailed(true) }
}

/**
 * Builds the header: boat image, title, boat name with capacity, then a date, time and duration
 * line, and finally the weather strip.
 */
@Composable
private fun TourCard(d: DepartureDetail, weatherHour: WeatherHour?, assessment: String?, failed: Boolean) {
    BkCard(Modifier.fillMaxWidth()) {
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val shape = RoundedCornerShape(10.dp)
                // The error painter covers a failed image load. A null URL gets a box of the same
                // size and shape, so the layout does not shift.
                if (d.boat.imageUrl != null) {
                    AsyncImage(
                        model = d.boat.imageUrl, contentDescription = null,
                        modifier = Modifier.size(width = 72.dp, height = 48.dp).clip(shape).background(BkColor.card2, shape),
                        contentScale = ContentScale.Crop, error = rememberVectorPainter(Icons.Filled.DirectionsBoat),
                    )
                } else {
                    Box(Modifier.size(width = 72.dp, height = 48.dp).clip(shape).background(BkColor.card2, shape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.DirectionsBoat, null, Modifier.size(18.dp), tint = BkColor.faint)
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(d.title, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Black), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("${d.boat.name} · ${d.boat.maxGuests} posti", style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                    // The date is always present, while time and duration are added only when
                    // known. Duration prints whole hours plus any remainder: 150 gives "2h 30min",
                    // 120 gives "2h" and 45 gives "0h 45min". Zero or negative durations are left
                    // out.
                    val parts = buildList {
                        add(humanDate(d.date))
                        d.departureTime?.let { add(it) }
                        d.durationMin?.takeIf { it > 0 }?.let { add("${it / 60}h${if (it % 60 != 0) " ${it % 60}min" else ""}") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Filled.Schedule, null, Modifier.size(11.dp), tint = BkColor.faint)
                        Text(parts.joinToString(" · "), style = TextStyle(color = BkColor.muted, fontSize = 12.sp))
                    }
                }
            }
            // The strip appears once there is an hour or the fetch failed. It stays hidden while
            // the weather is pending, or when the fetch succeeded but weatherHourAt found no hour.
            if (weatherHour != null || failed) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(BkColor.azure.copy(alpha = 0.06f), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 6.dp)) {
                    val icon = weatherIconFor(weatherHour?.weatherCode)
                    Icon(icon, null, Modifier.size(12.dp), tint = if (weatherHour != null) BkColor.azure else BkColor.faint)
                    // Falls back to the unavailable text both when there is no hour and when
                    // weatherHourLine returns an empty string.
                    Text(
                        weatherHour?.let { weatherHourLine(it) }?.ifEmpty { null } ?: "Meteo non disponibile",
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    if (weatherHour != null) AssessmentPill(assessment)
                }
            }
        }
    }
}

/**
 * Shows the fill level, one boat icon per seat coloured by booking group, a sell button while
 * seats are free, and a colour legend per booking.
 */
@Composable
private fun SeatsCard(d: DepartureDetail, onSellSeats: () -> Unit = {}) {
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BkLabel("Riempimento ${d.seatsTaken}/${d.seatsMax}")
            // The division is guarded for seatsMax of 0 and clamped to 0..1, so an overbooked
            // 12/10 draws a full bar.
            LinearProgressIndicator(
                progress = { (if (d.seatsMax > 0) d.seatsTaken.toFloat() / d.seatsMax else 0f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = BkColor.teal, trackColor = BkColor.fieldBg,
            )
            // seatGroups takes each booking's guest count and the capacity. Each element is null
            // for a free seat, or otherwise a group index into the palette.
            val groups = seatGroups(d.bookings.map { it.guests }, d.seatsMax)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEachIndexed { i, g ->
                    val vis = remember { MutableTransitionState(false).apply { targetState = true } }
                    AnimatedVisibility(visibleState = vis, enter = fadeIn(tween(200, delayMillis = (i * 25))) + scaleIn(tween(200, delayMillis = (i * 25)), initialScale = 0.6f)) {
                        // Only free seats are clickable, and they open the sale sheet.
                        Box(if (g == null) Modifier.bkNoRippleClickable { onSellSeats() } else Modifier) {
                            SeatBoat(if (g == null) null else SEAT_GROUP_PALETTE[g % SEAT_GROUP_PALETTE.size])
                        }
                    }
                }
            }
            // Clamped at zero so overbooking never shows a negative count; the button disappears
            // when the departure is full.
            val free = (d.seatsMax - d.seatsTaken).coerceAtLeast(0)
            if (free > 0) {
                BkGhostButton(
                    if (free == 1) "Vendi l'ultimo posto" else "Vendi posti ($free liberi)",
                    onSellSeats, icon = Icons.Filled.Add,
                )
            }
            // The legend colours each booking by its list index, the same i % size rule
            // BookingsCard uses, and ends with an outlined entry for free seats.
            if (d.bookings.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    d.bookings.forEachIndexed { i, b ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                            SeatBoat(SEAT_GROUP_PALETTE[i % SEAT_GROUP_PALETTE.size], 14.dp)
                            Text("${b.guestName ?: "Ospite"} · ${b.guests} ${if (b.guests == 1) "posto" else "posti"}",
                                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        SeatBoat(null, 14.dp)
                        Text("Libero", style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}

/**
 * A coloured seat uses the filled icon in its group colour, and a free seat uses the outlined icon
 * in a neutral line colour.
 */
@Composable
private fun SeatBoat(color: Color?, size: Dp = 22.dp) {
    Icon(
        if (color != null) Icons.Filled.Sailing else Icons.Outlined.Sailing,
        contentDescription = null, modifier = Modifier.size(size), tint = color ?: BkColor.line2,
    )
}

/**
 * The label switches between singular and plural, an empty list shows a placeholder line, and rows
 * after the first are preceded by a divider. Each row takes its palette colour by index, so it
 * matches its legend entry in SeatsCard.
 */
@Composable
private fun BookingsCard(api: SkipperApi, bookings: List<DepartureBooking>, onOpen: (DepartureBooking) -> Unit) {
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            BkLabel(if (bookings.size == 1) "1 prenotazione" else "${bookings.size} prenotazioni")
            if (bookings.isEmpty()) Text("Nessun ospite a bordo, per ora.", style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            bookings.forEachIndexed { i, b ->
                if (i > 0) HorizontalDivider(thickness = 1.dp, color = BkColor.line)
                BkBookingRow(api, b, SEAT_GROUP_PALETTE[i % SEAT_GROUP_PALETTE.size]) { onOpen(b) }
            }
        }
    }
}
