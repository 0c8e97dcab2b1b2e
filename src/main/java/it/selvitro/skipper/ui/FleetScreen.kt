/*
 * Renders the skipper's catalogue screen, loading the fleet and the product list from the API and
 * showing them under two tabs, boats and services. All screen state lives in remembered vars, and
 * load() fills it: it fetches the fleet first, then the products separately, so that one failing
 * does not hide the other. Tapping a boat's mode chip opens a bottom sheet, and picking a mode
 * calls changeMode, which saves it, shows a toast and reloads. Editing and creating are handed
 * back to the caller through onEditBoat and onEditTour, with an id for an existing item or null
 * for a new one.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

// "Il mio catalogo": due tab, Barche · Servizi.
private const val TAB_BOATS = "boats"
/**
 * Both tab keys serve as the segmented control's keys and as values of the tab state; any value
 * other than TAB_BOATS falls into the services branch.
 */
private const val TAB_SERVICES = "services"

/** Modalità di vendita, nell'ordine mostrato nello sheet. */
internal val BOOKING_MODES = listOf("private", "shared", "hybrid")

/**
 * Any string that is not "shared" or "hybrid", including "private" or an unknown value, maps to
 * "Privata". The label appears on the card chip, in the sheet rows and, lowercased, in the toast.
 * For example, "hybrid" gives "Ibrida", so the toast reads "<name>: vendita ibrida.".
 */
internal fun bookingModeLabel(mode: String): String = when (mode) {
    "shared" -> "Condivisa"
    "hybrid" -> "Ibrida"
    else -> "Privata"
}

/**
 * A change in reloadToken restarts the LaunchedEffect below, so the caller can force a fresh load
 * by bumping it, for example after returning from an editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FleetScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onEditBoat: (String?) -> Unit,
    onEditTour: (String?) -> Unit,
) {
    StatusBarIcons(false)
    // A null value means the fleet has never loaded successfully. A later failed load leaves the
    // previous list in place and only sets errorMessage.
    var boats by remember { mutableStateOf<List<FleetBoat>?>(null) }
    // A null value means the last products fetch failed or has not run yet. Every load overwrites
    // this value, so a failed refresh replaces a list that was already on screen with null.
    var products by remember { mutableStateOf<List<BoatProductRow>?>(null) }
    // It starts as true so that the first frame shows the spinner rather than the "cannot load"
    // state before load() has run.
    var loading by remember { mutableStateOf(true) }
    // This is kept apart from loading so that the pull indicator spins only for a pull gesture;
    // the reload after changeMode runs without it.
    var refreshing by remember { mutableStateOf(false) }
    // It is shown only in the state where boats is still null; once a list exists, a later error
    // message is never displayed.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Sheet "Modalità di vendita" aperto.
    var modeSheetBoat by remember { mutableStateOf<FleetBoat?>(null) }
    var tab by remember { mutableStateOf(TAB_BOATS) }
    val scope = rememberCoroutineScope()

    // The two fetches run one after the other in the caller's coroutine. The fleet catch sets
    // errorMessage but still lets the products fetch and the final loading = false run.
    suspend fun load() {
        loading = true
        try {
            boats = api.fleet().boats
            errorMessage = null
        } catch (e: Exception) {
            // The fallback text is used when the exception carries no message.
            errorMessage = e.message ?: "Errore di caricamento."
        }
        // I servizi si caricano a parte: un errore lascia products a null
        // senza toccare la flotta.
        products = runCatching { api.products().products }.getOrNull()
        // This runs on both paths, so loading ends even when the fleet request throws.
        loading = false
    }

    // Picking the mode the boat already has returns early, with no request, no toast and no
    // reload.
    fun changeMode(boat: FleetBoat, mode: String) {
        if (mode == boat.bookingMode) return
        // The request runs in the screen's composition scope, so it is cancelled if FleetScreen
        // leaves composition.
        scope.launch {
            try {
                api.setBookingMode(boat.boatId, mode)
                // The toast is built from the mode just sent rather than from server data. For
                // example, "shared" gives "<name>: vendita condivisa.".
                toast = BkToastData(
                    "${boat.name}: vendita ${bookingModeLabel(mode).lowercase()}.",
                    BkChipTone.Ok,
                )
                // The reload is what updates the chip, because the boat object passed in still
                // holds the old bookingMode.
                load()
            } catch (e: Exception) {
                // On failure the list is left as it was and no reload is done; only the error
                // toast appears.
                toast = BkToastData(e.message ?: "Modifica non riuscita.", BkChipTone.Danger)
            }
        }
    }

    // This runs on first composition and again for each new reloadToken, cancelling any run still
    // in progress.
    LaunchedEffect(reloadToken) { load() }

    // The insets are applied by hand: the top one pads the whole column, and the bottom one pads
    // the scroll content and lifts the toast.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The Box stacks the page, the toast and the sheet so that the last two can overlay the
    // content.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = topInset),
        ) {
            BkAppBar(
                title = "Il mio catalogo",
                onBack = onBack,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(color = BkColor.line, thickness = 1.dp)

            BkSegmentedControl(
                options = listOf(
                    BkSegmentOption(TAB_BOATS, "Barche"),
                    BkSegmentOption(TAB_SERVICES, "Servizi"),
                ),
                selected = tab,
                onSelect = { tab = it },
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            )

            // A local copy lets the null checks smart-cast, which a delegated var does not allow.
            val currentBoats = boats
            // The spinner appears only while nothing has loaded yet; a reload with data present
            // keeps the list on screen.
            if (loading && currentBoats == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            } else if (currentBoats == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(
                        icon = Icons.Filled.DirectionsBoat,
                        title = "Impossibile caricare il catalogo",
                        message = errorMessage,
                    )
                }
            } else {
                val pullState = rememberPullToRefreshState()
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        scope.launch {
                            // The refreshing flag brackets load() so that the indicator stays
                            // visible until both fetches have returned.
                            refreshing = true
                            load()
                            refreshing = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    state = pullState,
                    indicator = {
                        PullToRefreshDefaults.Indicator(
                            state = pullState,
                            isRefreshing = refreshing,
                            modifier = Modifier.align(Alignment.TopCenter),
                            containerColor = BkColor.card,
                            color = BkColor.azure,
                        )
                    },
                ) {
                    // The bottom padding adds the navigation bar inset to 24dp so that the last
                    // button can scroll clear of the bar.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 18.dp)
                            .padding(bottom = 24.dp + bottomInset),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        if (tab == TAB_BOATS) {
                            // The empty state sits above the "Nuova barca" button; forEach then
                            // draws nothing for an empty list.
                            if (currentBoats.isEmpty()) {
                                BkEmptyState(
                                    icon = Icons.Filled.DirectionsBoat,
                                    title = "Nessuna barca in flotta",
                                    message = "Aggiungi la prima: nome, posti, foto e il tuo netto.",
                                )
                            }
                            // Tapping a card opens the editor with the boat's id, while the mode
                            // chip only sets modeSheetBoat.
                            currentBoats.forEach { boat ->
                                BoatCard(
                                    boat = boat,
                                    onOpen = { onEditBoat(boat.boatId) },
                                    onChangeMode = { modeSheetBoat = boat },
                                )
                            }
                            // Passing null to onEditBoat asks the caller to open the editor for a
                            // new boat.
                            BkGhostButton(
                                text = "Nuova barca",
                                onClick = { onEditBoat(null) },
                            )
                        } else {
                            // As with boats, the local copy is taken so that the null check
                            // smart-casts.
                            val currentProducts = products
                            if (currentProducts == null) {
                                // Distinto da "nessun servizio": chiedere l'elenco è fallito.
                                BkEmptyState(
                                    icon = Icons.Filled.Explore,
                                    title = "Impossibile caricare i servizi",
                                    message = "Tira giù per riprovare.",
                                )
                            } else {
                                // An empty list, as opposed to a null one, means the request
                                // succeeded and no services exist.
                                if (currentProducts.isEmpty()) {
                                    BkEmptyState(
                                        icon = Icons.Filled.Explore,
                                        title = "Nessun servizio",
                                        message = "Un servizio è una gita vendibile: nome, destinazione e il netto di ogni barca.",
                                    )
                                }
                                currentProducts.forEach { p ->
                                    ProductCard(row = p, onOpen = { onEditTour(p.id) })
                                }
                            }
                            // The "Nuovo servizio" button is drawn in both branches, even when
                            // loading the list failed.
                            BkGhostButton(
                                text = "Nuovo servizio",
                                onClick = { onEditTour(null) },
                            )
                        }
                    }
                }
            }
        }
        // onDismiss clears the toast state; a new toast is shown each time the state is set to a
        // new BkToastData.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottomInset + 18.dp),
        )

        // Sheet "Modalità di vendita": le tre modalità in lista.
        modeSheetBoat?.let { boat ->
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // The sheet state skips the partially expanded stop, so the sheet opens fully.
            // Dismissing it by swipe or scrim only clears modeSheetBoat and does not change the
            // mode.
            ModalBottomSheet(
                onDismissRequest = { modeSheetBoat = null },
                sheetState = sheetState,
                containerColor = BkColor.screen,
            ) {
                Column(Modifier.padding(bottom = 24.dp)) {
                    Text(
                        "Modalità di vendita",
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                    Text(
                        boat.name,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // Rows follow the BOOKING_MODES order; the boat's current mode is drawn bold
                    // and marked with a check.
                    BOOKING_MODES.forEach { mode ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .bkNoRippleClickable {
                                    // changeMode only launches the request, so the sheet closes at
                                    // once without waiting for the result. Tapping the current
                                    // mode just closes the sheet.
                                    changeMode(boat, mode)
                                    modeSheetBoat = null
                                }
                                .padding(horizontal = 18.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                bookingModeLabel(mode),
                                modifier = Modifier.weight(1f),
                                style = TextStyle(
                                    color = BkColor.ink,
                                    fontSize = 14.sp,
                                    fontWeight = if (mode == boat.bookingMode) FontWeight.Bold else FontWeight.Medium,
                                ),
                            )
                            // The check mark uses the same comparison as the bold weight, so
                            // exactly one row is marked when bookingMode is one of the three modes
                            // and none otherwise.
                            if (mode == boat.bookingMode) {
                                Icon(Icons.Filled.Check, null, Modifier.size(15.dp), tint = BkColor.azure)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Scheda barca: un tap sulla barca apre l'editor. */
@Composable
private fun BoatCard(
    boat: FleetBoat,
    onOpen: () -> Unit,
    onChangeMode: () -> Unit,
) {
    // A tap anywhere on the card opens the editor; the mode chip below is wrapped in its own
    // clickable that calls onChangeMode instead.
    BkCard(modifier = Modifier.fillMaxWidth().bkNoRippleClickable { onOpen() }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Riga barca: thumbnail · nome + stato + posti/netto, chip modalità.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val thumbShape = RoundedCornerShape(10.dp)
                // A null imageUrl draws a plain placeholder box. A URL that fails to load falls
                // back to the boat icon through the error painter.
                if (boat.imageUrl != null) {
                    AsyncImage(
                        model = boat.imageUrl,
                        contentDescription = null,
                        error = rememberVectorPainter(Icons.Filled.DirectionsBoat),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(width = 84.dp, height = 56.dp)
                            .clip(thumbShape)
                            .background(BkColor.card2, thumbShape),
                    )
                } else {
                    Box(
                        Modifier
                            .size(width = 84.dp, height = 56.dp)
                            .clip(thumbShape)
                            .background(BkColor.fieldBg, thumbShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.DirectionsBoat, null, Modifier.size(20.dp), tint = BkColor.faint)
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Using weight with fill = false lets the name shrink and ellipsize only
                        // when space runs short, keeping the status chip right beside it.
                        Text(
                            boat.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Black),
                        )
                        BkChip(
                            text = boatStatusLabel(boat.status),
                            tone = if (boat.status == "published") BkChipTone.Ok else BkChipTone.Amber,
                        )
                    }
                    // The parts are joined with " · ". For example, 8 guests with a net price give
                    // "8 posti · <euro>/posto netto", while a null price leaves only "8 posti".
                    Text(
                        buildList {
                            add("${boat.maxGuests} posti")
                            boat.netPricePerSeat?.let { add("${euro(it)}/posto netto") }
                        }.joinToString(" · "),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // Modalità di vendita: chip tappabile → sheet di scelta.
                    Box(Modifier.bkNoRippleClickable { onChangeMode() }) {
                        BkChip(
                            text = bookingModeLabel(boat.bookingMode),
                            tone = if (boat.bookingMode == "private") BkChipTone.Azure else BkChipTone.Ok,
                        )
                    }
                }
            }

            // Listino privata: "manca a listino" per le fasce senza prezzo.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BkLabel("Listino privata")
                // A one-pixel divider is drawn before every row except the first, so lines appear
                // only between price bands.
                boat.formats.forEachIndexed { i, fmt ->
                    if (i > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                        ) {
                            Text(
                                fmt.label,
                                style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold),
                            )
                            Text(
                                "${fmt.start} – ${fmt.end}",
                                style = TextStyle(color = BkColor.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        // The local copy of price lets the same value pick both the text and its
                        // style.
                        val price = fmt.price
                        // A band with a null price shows "manca a listino" in amber in place of an
                        // amount.
                        Text(
                            price?.let { euro(it) } ?: "manca a listino",
                            style = if (price != null) {
                                BkType.numberStyle(13.5.sp).copy(color = BkColor.ink)
                            } else {
                                TextStyle(color = BkColor.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            },
                        )
                    }
                }
            }
            // This hint sits at the bottom of every boat card.
            Text(
                "Tocca per aprire la scheda: foto, prezzi, fasce, documenti.",
                style = TextStyle(color = BkColor.faint, fontSize = 11.5.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/** Riga servizio del catalogo. */
@Composable
private fun ProductCard(row: BoatProductRow, onOpen: () -> Unit) {
    // As with boats, tapping anywhere on the card opens the editor, here with the product's id.
    BkCard(modifier = Modifier.fillMaxWidth().bkNoRippleClickable { onOpen() }) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both a null name and an empty name show the placeholder; a name made only of
                // spaces is not treated as empty and is shown as it is.
                Text(
                    row.name.orEmpty().ifEmpty { "Servizio senza nome" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = BkColor.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Black),
                )
                // The tone follows the same rule as the boat card: only "published" gets Ok.
                BkChip(
                    text = productStatusLabel(row.status),
                    tone = if (row.status == "published") BkChipTone.Ok else BkChipTone.Amber,
                )
            }
            Text(
                buildList {
                    // A null or blank destination is left out, so the line may hold only the price
                    // count.
                    row.destination?.takeIf { it.isNotBlank() }?.let { add(it) }
                    add(
                        when (row.priceCount) {
                            0 -> "nessun prezzo a listino"
                            1 -> "1 prezzo a listino"
                            else -> "${row.priceCount} prezzi a listino"
                        },
                    )
                }.joinToString(" · "),
                style = TextStyle(
                    color = if (row.priceCount == 0) BkColor.amber else BkColor.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
