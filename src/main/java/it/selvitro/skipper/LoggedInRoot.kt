/*
 * The signed-in operator's area. LoggedInRoot keeps a stack of destinations ([Dest]) with the home
 * at its bottom and draws the topmost, builds the home's HomeActions with every callback pointed
 * at a destination, and opens each push target that SkipperPushRoute holds, consuming it after.
 * The booking sheet that an outing opens lies over the current screen. Back closes the sheet
 * first, then the topmost screen; on the home it is left to the activity, which closes. A
 * reloadToken, bumped by every mutation, reaches the screens that take one and empties the
 * calendar's cache. PendingCharterLink draws the charter confirmation over anything App shows,
 * signed in or not.
 */
package it.selvitro.skipper

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.push.SkipperCharterLink
import it.selvitro.skipper.push.SkipperPushRoute
import it.selvitro.skipper.push.SkipperPushTarget
import it.selvitro.skipper.ui.AccountingScreen
import it.selvitro.skipper.ui.BoatEditScreen
import it.selvitro.skipper.ui.CalendarBookingSheet
import it.selvitro.skipper.ui.CalendarCache
import it.selvitro.skipper.ui.CalendarScreen
import it.selvitro.skipper.ui.CharterConfirmScreen
import it.selvitro.skipper.ui.CharterPrefill
import it.selvitro.skipper.ui.ClientsScreen
import it.selvitro.skipper.ui.CounterpartsScreen
import it.selvitro.skipper.ui.DepartureScreen
import it.selvitro.skipper.ui.DeparturesScreen
import it.selvitro.skipper.ui.ExtServiceDetailScreen
import it.selvitro.skipper.ui.ExtServiceEditScreen
import it.selvitro.skipper.ui.FleetScreen
import it.selvitro.skipper.ui.FuelScreen
import it.selvitro.skipper.ui.HomeActions
import it.selvitro.skipper.ui.HomeScreen
import it.selvitro.skipper.ui.LocalCalendarCache
import it.selvitro.skipper.ui.MessagesScreen
import it.selvitro.skipper.ui.NewCharterScreen
import it.selvitro.skipper.ui.OutingRoute
import it.selvitro.skipper.ui.PlanningScreen
import it.selvitro.skipper.ui.RequestsScreen
import it.selvitro.skipper.ui.ServicesTodayScreen
import it.selvitro.skipper.ui.SettingsScreen
import it.selvitro.skipper.ui.SkipperConversationScreen
import it.selvitro.skipper.ui.SkipperOperatorInfo
import it.selvitro.skipper.ui.TourEditScreen
import it.selvitro.skipper.ui.WeatherScreen
import it.selvitro.skipper.ui.routeOf

/** Destinazione dell'area loggata, con i suoi argomenti. */
internal sealed interface Dest {
    data object Home : Dest
    /** Nuova uscita privata, eventualmente pre-compilata. */
    data class NewCharter(val prefill: CharterPrefill? = null) : Dest
    /** Servizi di oggi. */
    data object Today : Dest
    /** Richieste e gare; con [garaJobId] si apre l'offerta di quella gara. */
    data class Requests(val garaJobId: String? = null) : Dest
    data class Planning(val initialDate: String? = null) : Dest
    data object Fleet : Dest
    /** Scheda barca; `null` = nuova barca. */
    data class BoatEdit(val boatId: String?) : Dest
    /** Scheda tour; `null` = nuovo tour. */
    data class TourEdit(val productId: String?) : Dest
    data object Weather : Dest
    data object Fuel : Dest
    /** Impostazioni, con la vendita immediata in cima. */
    data object Settings : Dest
    data object Counterparts : Dest
    data object Clients : Dest
    data object Accounting : Dest
    data object Departures : Dest
    data class Departure(val key: String) : Dest
    /** Dettaglio di un servizio esterno. */
    data class ExtDetail(val id: String) : Dest
    /** Nuovo servizio esterno o modifica di uno esistente. */
    data class ExtEdit(val target: ExtEditTarget) : Dest
    data object Messages : Dest
    data class Conversation(val target: SkipperChatTarget) : Dest
    /** Calendario, aperto su [initialDay] se dato. */
    data class Calendar(val initialDay: String? = null) : Dest
}

/** Area dell'operatore loggato: home, destinazioni, push. */
@Composable
fun LoggedInRoot(auth: SkipperAuthStore, api: SkipperApi) {
    val stack = remember { mutableStateListOf<Dest>(Dest.Home) }
    val dest = stack.last()
    var reloadToken by remember { mutableIntStateOf(0) }
    // The booking sheet lies over whatever screen is shown, so it is not a stack entry.
    val bookingId = remember { mutableStateOf<String?>(null) }
    val open: (Dest) -> Unit = { stack.add(it) }
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    val bump: () -> Unit = { reloadToken++ }
    val openDeparture: (String) -> Unit = { open(Dest.Departure(it)) }
    val openExternal: (String) -> Unit = { open(Dest.ExtDetail(it)) }
    // The three other holders loggedInOpenOuting sets each open their screen on the stack.
    val departureKey = remember { OpenOnSet<String?>(null) { open(Dest.Departure(it!!)) } }
    val extDetailId = remember { OpenOnSet<String?>(null) { open(Dest.ExtDetail(it!!)) } }
    val showRequests = remember { OpenOnSet(false) { open(Dest.Requests()) } }

    val actions = HomeActions(
        onOpenAddCharter = { open(Dest.NewCharter()) },
        onOpenToday = { open(Dest.Today) },
        onOpenRequests = { open(Dest.Requests()) },
        onOpenPlanning = { open(Dest.Planning()) },
        onOpenFleet = { open(Dest.Fleet) },
        onOpenWeather = { open(Dest.Weather) },
        onOpenFuel = { open(Dest.Fuel) },
        onOpenSettings = { open(Dest.Settings) },
        onOpenDepartures = { open(Dest.Departures) },
        onOpenDeparture = openDeparture,
        onOpenBoatEdit = { open(Dest.BoatEdit(it)) },
        // Logging out leaves this composable, and all of its state with it.
        onLogout = { auth.logout() },
        onOpenExtNew = { open(Dest.ExtEdit(ExtEditTarget())) },
        onOpenAccounting = { open(Dest.Accounting) },
        onOpenExternal = openExternal,
        onOpenCounterparts = { open(Dest.Counterparts) },
        onNewExternal = { open(Dest.ExtEdit(ExtEditTarget(prefill = it))) },
        onNewCharterPrefilled = { open(Dest.NewCharter(it)) },
        onOpenOuting = { loggedInOpenOuting(departureKey, extDetailId, showRequests, bookingId, it) },
        onMutated = bump,
        onOpenMessages = { open(Dest.Messages) },
        onOpenDirectBooking = { open(Dest.Settings) },
        onOpenCalendarDay = { open(Dest.Calendar(it)) },
    )

    // A target is opened once and then consumed; one that came while logged out waits in pending
    // until this composable starts.
    val pushTarget by SkipperPushRoute.pending.collectAsStateWithLifecycle()
    LaunchedEffect(pushTarget) {
        val target = pushTarget ?: return@LaunchedEffect
        open(
            when (target) {
                SkipperPushTarget.Requests -> Dest.Requests()
                is SkipperPushTarget.Gara -> Dest.Requests(target.jobId)
                SkipperPushTarget.Messages -> Dest.Messages
                is SkipperPushTarget.Chat -> Dest.Conversation(target.target)
                SkipperPushTarget.Calendar -> Dest.Calendar()
                is SkipperPushTarget.Day -> Dest.Calendar(target.date)
                SkipperPushTarget.Fleet -> Dest.Fleet
                is SkipperPushTarget.BoatEdit -> Dest.BoatEdit(target.boatId)
            },
        )
        SkipperPushRoute.consume()
    }

    // Disabled on the home without a sheet, so back there reaches the activity and leaves the app.
    BackHandler(enabled = bookingId.value != null || stack.size > 1) {
        if (bookingId.value != null) bookingId.value = null else back()
    }

    // The calendar's months are cached until a mutation bumps the token.
    val calendarCache = remember { CalendarCache { reloadToken } }
    CompositionLocalProvider(LocalCalendarCache provides calendarCache) {
        Box(Modifier.fillMaxSize().testTag("dest:$dest")) {
            // One branch per destination.
            when (dest) {
                Dest.Home -> HomeScreen(api, reloadToken, actions)
                is Dest.NewCharter -> NewCharterScreen(api, back, onCreated = bump, prefill = dest.prefill)
                Dest.Today -> ServicesTodayScreen(api, reloadToken, back, openDeparture, openExternal)
                is Dest.Requests -> RequestsScreen(api, back, dest.garaJobId, onMutated = bump)
                is Dest.Planning -> PlanningScreen(
                    api, reloadToken, back, openDeparture, onMutated = bump, onOpenExternal = openExternal,
                    onNewExternal = actions.onNewExternal, onNewCharter = actions.onNewCharterPrefilled,
                    initialDate = dest.initialDate,
                )
                Dest.Fleet -> FleetScreen(
                    api, reloadToken, back,
                    onEditBoat = { open(Dest.BoatEdit(it)) }, onEditTour = { open(Dest.TourEdit(it)) },
                )
                is Dest.BoatEdit -> BoatEditScreen(api, dest.boatId, back, onSaved = bump)
                is Dest.TourEdit -> TourEditScreen(api, dest.productId, back, onSaved = bump)
                Dest.Weather -> WeatherScreen(api, back)
                Dest.Fuel -> FuelScreen(api, reloadToken, back, onOpenSettings = { open(Dest.Settings) })
                Dest.Settings -> SettingsScreen(
                    api, back, onSaved = bump,
                    onOpenCounterparts = { open(Dest.Counterparts) }, onOpenClients = { open(Dest.Clients) },
                )
                Dest.Counterparts -> CounterpartsScreen(api, back)
                Dest.Clients -> ClientsScreen(api, back)
                Dest.Accounting -> AccountingScreen(api, reloadToken, back, openExternal)
                Dest.Departures -> DeparturesScreen(api, reloadToken, back, openDeparture)
                is Dest.Departure -> DepartureScreen(api, dest.key, back, openExternal, onMutated = bump)
                is Dest.ExtDetail -> ExtServiceDetailScreen(
                    api, dest.id, reloadToken, back,
                    onEdit = { open(Dest.ExtEdit(ExtEditTarget(existing = it))) }, onMutated = bump,
                )
                is Dest.ExtEdit -> ExtServiceEditScreen(api, dest.target.prefill, dest.target.existing, back, onSaved = bump)
                Dest.Messages -> MessagesScreen(api, back, onOpenChat = { open(Dest.Conversation(it)) })
                is Dest.Conversation -> SkipperConversationScreen(api, dest.target, back)
                is Dest.Calendar -> CalendarScreen(
                    api, reloadToken, SkipperOperatorInfo.businessName, back, actions.onOpenOuting,
                    onOpenHours = { open(Dest.Planning(it)) },
                    onNewOuting = { open(Dest.NewCharter(CharterPrefill(date = it))) },
                    onMutated = bump, initialDay = dest.initialDay,
                )
            }
            bookingId.value?.let { id ->
                CalendarBookingSheet(
                    api, id, onChanged = bump, onDismiss = { bookingId.value = null },
                    onOpenChat = { thread ->
                        bookingId.value = null
                        open(Dest.Conversation(SkipperChatTarget.Booking(thread)))
                    },
                )
            }
        }
    }
}

/**
 * Apre un'uscita del calendario secondo [routeOf]: prenotazione (scheda), partenza, richieste o
 * servizio esterno. Un tipo sconosciuto non apre nulla.
 */
internal fun loggedInOpenOuting(
    departureKey: MutableState<String?>,
    extDetailId: MutableState<String?>,
    showRequests: MutableState<Boolean>,
    bookingId: MutableState<String?>,
    outing: CalendarOuting,
) {
    when (routeOf(outing)) {
        OutingRoute.Booking -> bookingId.value = outing.id
        OutingRoute.Departure -> departureKey.value = outing.id
        OutingRoute.Requests -> showRequests.value = true
        OutingRoute.External -> extDetailId.value = outing.id
        null -> Unit
    }
}

/**
 * A holder that opens something when given a value other than [none]; read, it always gives
 * [none], since what it opened lives on the stack.
 */
private class OpenOnSet<T>(private val none: T, private val open: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = none
        set(v) {
            if (v != none) open(v)
        }

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * Il link di conferma charter in attesa, sopra qualunque schermata, loggati o no. "Chiudi" o
 * indietro lo consumano.
 */
@Composable
internal fun PendingCharterLink() {
    val link by SkipperCharterLink.pending.collectAsStateWithLifecycle()
    val shown = link ?: return
    BackHandler { SkipperCharterLink.consume() }
    // The empty pointer handler keeps taps from reaching the screen underneath.
    Box(Modifier.fillMaxSize().pointerInput(Unit) {}) {
        CharterConfirmScreen(shown, onClose = { SkipperCharterLink.consume() })
    }
}
