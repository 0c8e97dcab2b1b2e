/*
 * Builds the form for booking a boat outing and keeps all of its state in remembered Compose
 * variables. A one-shot effect loads the fleet and the counterparts, and a `when` picks between a
 * spinner, two empty states and the form. A keyed effect refills the net price, client price and
 * itinerary from the chosen boat and format, but leaves any field the user has already typed in.
 * The derived prices feed both the live summary text and the `canSubmit` gate. The submit button
 * hands every value, plus setters for the screen's own state, to `submit`, which runs in the
 * remembered coroutine scope.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDateField
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.design.bkCard
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun NewCharterScreen(
    api: SkipperApi,
    onBack: () -> Unit,
    onCreated: () -> Unit,
    prefill: CharterPrefill? = null
) {
    // Requests light status-bar icons, because the app bar is drawn under the status bar inset.
    StatusBarIcons(dark = false)
    var boats by remember { mutableStateOf<List<FleetBoat>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // A prefill can choose the boat before the fleet loads; the id only counts once `boats` holds
    // a boat with that id.
    var selectedBoatId by remember { mutableStateOf<String?>(prefill?.boatId) }
    var date by remember {
        // The default is today in SKIPPER_ROME_ZONE, as an ISO local date string such as
        // 2024-06-15, so the date field is never blank at first.
        mutableStateOf(prefill?.date ?: LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE))
    }
    var selectedFormat by remember { mutableStateOf(prefill?.charterFormat) }

    var counterparts by remember { mutableStateOf<List<Counterpart>>(emptyList()) }
    var counterpartId by remember { mutableStateOf<String?>(null) }
    var netText by remember { mutableStateOf("") }
    // Set on the first keystroke and never cleared, so once the user edits the net price,
    // switching boat or format no longer overwrites it. `clientEdited` and `itineraryEdited` work
    // the same way.
    var netEdited by remember { mutableStateOf(false) }
    var clientText by remember { mutableStateOf("") }
    var clientEdited by remember { mutableStateOf(false) }
    var clientPaid by remember { mutableStateOf("") }
    var itinerary by remember { mutableStateOf("") }
    var itineraryEdited by remember { mutableStateOf(false) }
    var customerName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Starts at 2, and the stepper changes it by one per tap.
    var guests by remember { mutableIntStateOf(2) }

    var submitting by remember { mutableStateOf(false) }
    var submitError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // A non-null value is passed to SlotWarningDialog below; its callback clears the value and
    // leaves the screen.
    var slotWarning by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the loads run once when the screen enters composition. A fleet failure
    // keeps `boats` null and stores a message, which selects the error state. Counterparts are
    // fetched afterwards whether or not the fleet loaded, and any failure there just leaves the
    // seller list empty.
    LaunchedEffect(Unit) {
        try {
            boats = api.fleet().boats
            loadError = null
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        }
        counterparts = runCatching { api.counterparts(includeArchived = false).counterparts }.getOrElse { emptyList() }
    }

    // This stays null while the fleet is loading, when no boat is picked, or when a prefilled id
    // matches no boat in the fleet.
    val selectedBoat = boats?.firstOrNull { it.boatId == selectedBoatId }
    // Only suppliers are offered as sellers.
    val sellers = counterparts.filter { it.kind == "supplier" }
    // Recomputed on every recomposition, so the summary and `canSubmit` always follow what is
    // typed. For the two optional fields below, blank text becomes null rather than going through
    // parseEuro.
    val netPrice = parseEuro(netText)
    val clientPrice = clientText.trim().let { if (it.isEmpty()) null else parseEuro(it) }
    val clientPays = clientPaid.trim().let { if (it.isEmpty()) null else parseEuro(it) }

    // Re-seed the editable prices whenever the boat or format changes, and only where the
    // user hasn't touched them.
    LaunchedEffect(selectedBoatId, selectedFormat, boats) {
        val boat = selectedBoat ?: return@LaunchedEffect
        val format = boat.formats.firstOrNull { it.format == selectedFormat }
        if (format != null) {
            if (!netEdited) netText = format.netPrice?.let { plainEuro(it) } ?: ""
            if (!clientEdited) clientText = format.price?.let { plainEuro(it) } ?: ""
        }
        if (!itineraryEdited) itinerary = boat.itineraryHint ?: ""
    }

    // Every condition must hold. A net price that is null, zero or negative blocks submission, and
    // so does a guest count below 1, which the stepper can reach. The `submitting` flag blocks a
    // second tap while a request is in flight.
    val canSubmit = selectedBoat != null && selectedFormat != null && date.isNotBlank() &&
        customerName.trim().isNotEmpty() && guests >= 1 && (netPrice ?: 0.0) > 0.0 && !submitting

    // Inset heights are read here so the content can pad itself, because the Column draws edge to
    // edge.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    val capacityError = slotWarning
    SlotWarningDialog(capacityError) {
        slotWarning = null
        onBack()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = top)
        ) {
            BkAppBar(title = "Aggiungi Uscita", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            val loadedBoats = boats
            // The branch order matters. Both values null means the fleet is still loading. `boats`
            // still null with an error means the load failed. Only after that is an empty list
            // told apart from a real fleet.
            when {
                loadedBoats == null && loadError == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                loadedBoats == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        BkEmptyState(
                            icon = Icons.Filled.DirectionsBoat,
                            title = "Impossibile caricare la flotta",
                            message = loadError
                        )
                    }
                loadedBoats.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        BkEmptyState(
                            icon = Icons.Filled.DirectionsBoat,
                            title = "Nessuna barca in flotta",
                            message = "Aggiungi le barche dalla dashboard per vendere le private."
                        )
                    }
                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + bottom),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    BkLabel("Barca")
                    for (boat in loadedBoats) {
                        // Picking a boat clears the format, because formats belong to one boat.
                        // The new id also re-runs the seeding effect.
                        BoatPickRow(boat = boat, selected = boat.boatId == selectedBoatId, onClick = {
                            selectedBoatId = boat.boatId
                            selectedFormat = null
                            submitError = null
                        })
                    }

                    BkDateField(
                        label = "Data",
                        value = date,
                        onValueChange = {
                            date = it ?: LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE)
                            submitError = null
                        }
                    )

                    if (selectedBoat != null) {
                        BkLabel("Tipologia")
                        for (format in selectedBoat.formats) {
                            // A format with neither a price nor a net price is still listed, but
                            // tapping it does nothing, so it can never become `selectedFormat`.
                            val canPick = format.price != null || format.netPrice != null
                            FormatPickRow(format = format, selected = format.format == selectedFormat, onClick = {
                                if (canPick) {
                                    selectedFormat = format.format
                                    submitError = null
                                }
                            })
                        }
                    }

                    BkLabel("Cliente")
                    BkField("Nome") {
                        CharterTextField(customerName, { customerName = it }, "Nome e cognome")
                    }
                    BkField("Telefono (facoltativo)") {
                        CharterTextField(phone, { phone = it }, "+39 …", keyboardType = KeyboardType.Phone)
                    }
                    // With no boat chosen, 0 is passed, and GuestsStepper shows that as a capacity
                    // of 1.
                    GuestsStepper(guests = guests, maxGuests = selectedBoat?.maxGuests ?: 0, onChange = {
                        guests = it
                        submitError = null
                    })

                    // Who sells: direct, or one of the suppliers.
                    BkLabel("Chi vende")
                    // The label falls back to the direct-sale text when `counterpartId` is null or
                    // matches no supplier. The direct option comes first in the list, and it is
                    // the one selected when the id is null.
                    val sellerName = sellers.firstOrNull { it.id == counterpartId }?.name ?: "Diretto (vendo io)"
                    BkPickerField(
                        label = "Broker o fornitore",
                        value = sellerName,
                        options = listOf(
                            BkPickerOption("Diretto (vendo io)", counterpartId == null, onClick = { counterpartId = null })
                        ) + sellers.map { seller ->
                            BkPickerOption(seller.name, seller.id == counterpartId, onClick = { counterpartId = seller.id })
                        }
                    )
                    Text(
                        if (counterpartId == null) "Vendita diretta: il cliente paga te."
                        else "Il broker vende al suo prezzo; a te spetta il netto. Avere dal broker = netto meno quanto incassi a bordo.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    )

                    // Prices default from the boat's tariffs; any field can be overridden for this service.
                    BkLabel("Preventivo")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Any change, even clearing the field, marks it as edited, so an emptied
                        // field stays empty instead of being refilled from the price list.
                        BkField("Netto a te", modifier = Modifier.weight(1f)) {
                            ExtTextField(netText, { netText = it; netEdited = true }, "dal listino",
                                keyboardType = KeyboardType.Decimal)
                        }
                        BkField("Al cliente", modifier = Modifier.weight(1f)) {
                            ExtTextField(clientText, { clientText = it; clientEdited = true }, "dal listino",
                                keyboardType = KeyboardType.Decimal)
                        }
                    }
                    BkField("Da incassare a bordo") {
                        // Leaving this blank makes `clientPays` null, and the summary then treats
                        // the whole net as collected on board.
                        ExtTextField(clientPaid, { clientPaid = it }, "vuoto = tutto il netto a bordo",
                            keyboardType = KeyboardType.Decimal)
                    }
                    // Here is a worked case: net 500, client price 650, 300 to collect on board,
                    // sold by a broker. That gives a seller margin of 150, 300 on board and the
                    // remaining 200 from the broker. With no counterpart, the remaining 200 is
                    // described as already received. An on-board amount at or above the net, such
                    // as 600, reads as the whole net on board. The amounts are formatted by
                    // `euro`.
                    Text(
                        buildString {
                            if (netPrice == null) append("Il listino propone i numeri; cambiali per questo servizio se serve.")
                            else {
                                append("Netto ${euro(netPrice)}.")
                                if (clientPrice != null && clientPrice > netPrice)
                                    append(" Margine di chi vende ${euro(clientPrice - netPrice)}.")
                                val due = clientPays ?: netPrice
                                if (due >= netPrice) append(" Tutto il netto a bordo.")
                                else append(" A bordo ${euro(due)}, il resto ${euro(netPrice - due)} ${if (counterpartId == null) "già ricevuto" else "dal broker"}.")
                            }
                        },
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    )

                    BkLabel("Itinerario")
                    BkField("Parte da quello di base della barca") {
                        ExtTextField(
                            itinerary, { itinerary = it; itineraryEdited = true },
                            "Es. Capri: Faraglioni, Grotta Verde · Nerano: pranzo in baia",
                            singleLine = false
                        )
                    }

                    // The button is both disabled and dimmed to 60% when `canSubmit` is false.
                    // `submit` gets lambdas that write back into this screen's state, so it can
                    // report errors, toggle `submitting`, show a toast or raise the slot warning
                    // from inside the coroutine.
                    BkPrimaryButton(
                        text = "Blocca la barca",
                        loading = submitting,
                        enabled = canSubmit,
                        modifier = Modifier.padding(top = 4.dp).alpha(if (canSubmit) 1f else 0.6f),
                        onClick = {
                            submit(
                                selectedBoat = selectedBoat,
                                netPrice = netPrice,
                                scope = scope,
                                selectedFormat = selectedFormat,
                                submitError = { submitError = it },
                                submitting = { submitting = it },
                                api = api,
                                clientPays = clientPays,
                                clientPrice = clientPrice,
                                onCreated = onCreated,
                                onBack = onBack,
                                date = date,
                                counterpartId = counterpartId,
                                guests = guests,
                                customerName = customerName,
                                phone = phone,
                                itinerary = itinerary,
                                toast = { toast = it },
                                slotWarning = { slotWarning = it }
                            )
                        }
                    )
                    // This is shown under the button and cleared by changing the boat, date,
                    // format or guest count.
                    submitError?.let {
                        Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }

        // The toast is a sibling of the main Column inside the Box, so it floats over the form,
        // raised above the navigation bar inset.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottom + 18.dp)
        )
    }
}

@Composable
private fun GuestsStepper(guests: Int, maxGuests: Int, onChange: (Int) -> Unit) {
    // Capacity is shown as at least 1, so a boat reporting 0, or no boat at all, reads as "1
    // persone".
    val capacity = maxOf(maxGuests, 1)
    BkLabel("Ospiti")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .bkCard(radius = 14)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("$guests persone", color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Capienza prevista: $capacity persone", color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // There is no lower or upper clamp here. The minus button can report 0 or less, which
            // then fails the `guests >= 1` rule in `canSubmit`.
            StepButton("−") { onChange(guests - 1) }
            Text("$guests", color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            StepButton("+") { onChange(guests + 1) }
        }
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .clickable(onClick = onClick)
            .background(BkColor.fieldBg, RoundedCornerShape(10.dp))
            .border(1.dp, BkColor.line, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun CharterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text
) = ExtTextField(value, onValueChange, placeholder, keyboardType)
