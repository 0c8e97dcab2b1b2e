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
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.BoatFormat
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    var balanceText by remember { mutableStateOf("") }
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
    val balanceAmount = balanceText.trim().let { if (it.isEmpty()) null else parseEuro(it) }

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
    // so does a guest count below 1, which the stepper never reaches. The `submitting` flag blocks a
    // second tap while a request is in flight.
    val canSubmit = selectedBoat != null && selectedFormat != null && date.isNotBlank() &&
        customerName.trim().isNotEmpty() && guests >= 1 && (netPrice ?: 0.0) > 0.0 && !submitting

    // Inset heights are read here so the content can pad itself, because the Column draws edge to
    // edge.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    SlotWarningDialog(slotWarning) {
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
                        BoatPickRow(boat = boat, selected = boat.boatId == selectedBoatId, onSelect = {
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
                            FormatPickRow(format = format, selected = format.format == selectedFormat, onSelect = {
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
                    // With no boat chosen, 0 is passed, and GuestsStepper then sets no upper bound.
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
                        // Leaving this blank makes `balanceAmount` null, and the summary then treats
                        // the whole net as collected on board.
                        ExtTextField(balanceText, { balanceText = it }, "vuoto = tutto il netto a bordo",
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
                                val due = balanceAmount ?: netPrice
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
                                balanceAmount = balanceAmount,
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


/*
 * Reads and updates the new-charter form's Compose state holders through small accessor functions,
 * then sends the filled form to SkipperApi.createExtService as a charter. submit checks the boat,
 * format and net price, marks submission as running, and launches a coroutine in the caller's
 * scope. That coroutine posts the fields as a map, shows a toast built from the returned service,
 * and calls onCreated. If the response carries a warning, it is stored for display.
 * The screen's SlotWarningDialog later clears that warning and leaves the screen.
 */
/**
 * Each accessor takes the state holder as a parameter, so the caller owns every MutableState and
 * these functions keep no state of their own.
 */
private fun fleetBoats(state: MutableState<List<FleetBoat>>): List<FleetBoat> = state.value

private fun boatQuery(state: MutableState<String>): String = state.value

private fun boatFilter(state: MutableState<String>): String = state.value

private fun date(state: MutableState<String>): String = state.value

private fun format(state: MutableState<String?>): String? = state.value

private fun counterparts(state: MutableState<List<Counterpart>>): List<Counterpart> = state.value

private fun supplierId(state: MutableState<String>): String = state.value

private fun supplierQuery(state: MutableState<String>): String = state.value

private fun showSupplierMenu(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSupplierMenu(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun guestQuery(state: MutableState<String>): String = state.value

private fun showGuestPicker(state: MutableState<Boolean>): Boolean = state.value

private fun setShowGuestPicker(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun guestFilter(state: MutableState<String>): String = state.value

private fun itinerary(state: MutableState<String>): String = state.value

private fun showDatePicker(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDatePicker(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun guestName(state: MutableState<String>): String = state.value

private fun guestPhone(state: MutableState<String>): String = state.value

/**
 * Reads intValue, the primitive accessor of MutableIntState, so the guest count is read without
 * boxing.
 */
private fun guests(state: MutableIntState): Int = state.intValue

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun submitError(state: MutableState<String?>): String? = state.value

private fun toast(state: MutableState<BkToastData?>): BkToastData? = state.value

private fun saveWarning(state: MutableState<String?>): String? = state.value

private fun setSaveWarning(state: MutableState<String?>, value: String?) {
  state.value = value
}

// Creates the charter as an external service; the boat and the net price must be set.
private fun submit(
  selectedBoat: FleetBoat?,
  netPrice: Double?,
  scope: CoroutineScope,
  selectedFormat: String?,
  submitError: (String?) -> Unit,
  submitting: (Boolean) -> Unit,
  api: SkipperApi,
  balanceAmount: Double?,
  clientPrice: Double?,
  onCreated: () -> Unit,
  onBack: () -> Unit,
  date: String,
  counterpartId: String?,
  guests: Int,
  customerName: String,
  phone: String,
  itinerary: String,
  toast: (BkToastData?) -> Unit,
  slotWarning: (String?) -> Unit,
) {
  // A missing boat, format or net price returns before any state is touched, so no submitting flag
  // is set and no error is shown.
  val boat = selectedBoat ?: return
  val format = selectedFormat ?: return
  val net = netPrice ?: return

  // Clearing the previous error before raising the flag lets a retry start without the old message
  // on screen.
  submitError(null)
  submitting(true)

  // The request runs in the caller's scope and setters, so every later state change goes
  // to the same holders the form reads.
  scope.launch {
    try {
      // guestPhone and itinerary are trimmed and sent as null when blank, so "  " becomes null;
      // guestName is trimmed but sent even when empty.
      val response =
        api.createExtService(
          mapOf(
            "kind" to "charter",
            "date" to date,
            "fleetId" to boat.boatId,
            "charterFormat" to format,
            "supplierId" to counterpartId,
            "pax" to guests,
            "guestName" to customerName.trim(),
            "guestPhone" to phone.trim().ifEmpty { null },
            "price" to net,
            "balanceAmount" to balanceAmount,
            "clientPrice" to clientPrice,
            "itinerary" to itinerary.trim().ifEmpty { null },
          )
        )

      val service = response.service
      // When the service has no client price, clientPart is empty, and the toast reads only the
      // net price and the supplier, or "Diretto" when there is none.
      val clientPart = service.clientPrice?.let { " \u00b7 al cliente " + euro(it) } ?: ""

      toast(
        BkToastData(
          "Barca bloccata \u00b7 netto " + euro(service.price) + clientPart + " \u00b7 " +
            (service.supplierName ?: "Diretto"),
          BkChipTone.Ok
        )
      )

      // onCreated runs before the warning check, so it fires on every successful creation.
      onCreated()

      // With a warning the screen stays open so it can be read; otherwise go back after a short pause.
      if (response.warning != null) {
        slotWarning(response.warning)
      } else {
        delay(1200L)
        onBack()
      }
    } catch (e: Exception) {
      // Any exception stores its message, or a fixed fallback text when the message is null.
      submitError(e.message ?: "Creazione non riuscita.")
    } finally {
      // Runs after success and failure alike, so the submitting flag never stays raised.
      submitting(false)
    }
  }
}

/**
 * The warning is cleared before onDismiss runs, so the callback already sees it gone.
 */
private fun dismissSaveWarning(onDismiss: () -> Unit, saveWarningState: MutableState<String?>) {
  setSaveWarning(saveWarningState, null)
  onDismiss()
}

/*
 * Draws one boat as a tappable row for choosing from a fleet list. The row keeps no state of its
 * own: the caller owns the selection, passes the selected flag in and gets taps through onSelect.
 * When selected, the row changes its fill and border and shows a check. The picture is loaded from
 * the boat's URL when there is one, otherwise a placeholder icon tile is drawn.
 */
// A selectable row that presents a boat with its picture, name, guest count and a selection check.
@Composable
private fun BoatPickRow(boat: FleetBoat, selected: Boolean, onSelect: () -> Unit) {
    // The same shape feeds clip, background and border, so the fill, the outline and the tap area
    // all share the rounded corners.
    val sh = RoundedCornerShape(BkRadius.tile)
    // Selected rows get the card2 fill and a 1.5dp azure border, other rows get card and a 1dp
    // line border. Click is applied before padding, so the 10dp inset stays inside the tappable
    // area.
    Row(
        modifier = Modifier.fillMaxWidth().clip(sh)
            .background(if (selected) BkColor.card2 else BkColor.card, sh)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, sh)
            .bkNoRippleClickable(onClick = onSelect).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image and the placeholder box both use this shape at 56×38dp, so rows line up
        // whether or not a URL exists.
        val tile = RoundedCornerShape(8.dp)
        // A failed image load falls back to the boat icon.
        if (boat.imageUrl != null) AsyncImage(model = boat.imageUrl, contentDescription = null, modifier = Modifier.size(56.dp, 38.dp).clip(tile).background(BkColor.card2, tile),
            error = rememberVectorPainter(Icons.Filled.DirectionsBoat), contentScale = ContentScale.Crop)
        else Box(modifier = Modifier.size(56.dp, 38.dp).clip(tile).background(BkColor.fieldBg, tile), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.DirectionsBoat, null, modifier = Modifier.size(15.dp), tint = BkColor.faint) }
        // Weight 1f gives the text column all leftover width, which pushes the check to the end
        // and lets a long name truncate.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(boat.name, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count is put before a fixed word, so maxGuests 8 shows as "8 posti".
            Text("${boat.maxGuests} posti", style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
        }
        // The check appears only when selected. It draws nothing otherwise, and the weighted
        // column fills the freed space.
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
    }
}

/*
 * Draws one boat format as a tile whose look and tap handling depend on the caller's selected flag
 * and on whether the format has a net or client price. The caller owns the selection state and
 * learns of taps through onSelect.
 */
// One selectable boat format row with its label, period and price lines.
// Formats without any price are dimmed and cannot be selected.
@Composable
private fun FormatPickRow(
    format: BoatFormat,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val shape = RoundedCornerShape(BkRadius.tile)
    // A single price of either kind counts. This flag sets the dimming, whether taps are accepted
    // and the style of the price text.
    val hasPrice = format.price != null || format.netPrice != null
    // Clickable comes before padding, so the padded area also takes taps. Without a price,
    // Modifier adds no handler and taps are ignored.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (hasPrice) 1f else 0.5f)
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line,
                shape,
            )
            .then(if (hasPrice) Modifier.bkNoRippleClickable(onSelect) else Modifier)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label column all width left over, pushing the price text and check
        // icon to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                format.label,
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            // Start and end go into the string through their own toString, so their format is
            // decided by their types.
            Text(
                "${format.start} – ${format.end}",
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // Both prices give "net  ·  al cliente client". Only net gives the net amount alone. Only
        // client gives "al cliente client". Neither gives "manca a listino".
        Text(
            format.netPrice?.let {
                "${euro(it)}${format.price?.let { c -> "  ·  al cliente ${euro(c)}" }.orEmpty()}"
            } ?: (format.price?.let { "al cliente ${euro(it)}" } ?: "manca a listino"),
            style = if (hasPrice) {
                TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.Black)
            } else {
                TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            },
        )
        // The icon has a null content description, so accessibility services skip it.
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = BkColor.azure)
    }
}

/*
 * Renders a single-line, full-width text input that shows a faint placeholder while empty. The
 * caller owns the text: it passes the current value in and gets each edit through the callback.
 */
@Composable
private fun CharterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // One style serves the typed text and the placeholder, so both match in size and weight and
    // differ only in colour.
    val textStyle = TextStyle(
        fontSize = 14.5.sp,
        fontWeight = FontWeight.SemiBold,
        color = BkColor.ink,
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = false,
        ),
        cursorBrush = SolidColor(BkColor.azure),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { innerTextField ->
            Box {
                // The placeholder is drawn first in the same Box, so it sits under the field and
                // disappears once a character is typed.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        style = textStyle.copy(color = BkColor.faint),
                    )
                }
                // The decoration box must call this, or no editable text or cursor appears.
                innerTextField()
            }
        },
    )
}

/*
 * Renders a guest-count stepper for the charter form: a labelled count with round minus and plus
 * buttons. GuestsStepper holds no state. It shows the guests value it is given and reports the
 * proposed new count through onChange, so the caller must store that count and pass it back before
 * the display changes. StepperButton draws each button and drops its click handler when disabled.
 */
/**
 * Keeps the count between 1 and maxGuests, where a maxGuests of zero or less means no upper bound.
 */
@Composable
private fun GuestsStepper(
    guests: Int,
    maxGuests: Int,
    onChange: (Int) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
                .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
                .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BkLabel(text = "Passeggeri")
            // With guests 3 and maxGuests 8 this shows "3 (max 8)"; with maxGuests 0 it shows just
            // "3".
            Text(
                text = "$guests" + if (maxGuests > 0) " (max $maxGuests)" else "",
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Disabled at 1, so this button never reports a count below 1.
        StepperButton(icon = Icons.Filled.Remove, enabled = guests > 1) { onChange(guests - 1) }
        Spacer(Modifier.size(10.dp))
        // With maxGuests 4, plus works at 3 and is disabled at 4; with maxGuests 0 it is always
        // enabled.
        StepperButton(icon = Icons.Filled.Add, enabled = maxGuests <= 0 || guests < maxGuests) { onChange(guests + 1) }
    }
}

@Composable
private fun StepperButton(
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled buttons are dimmed to 40 percent opacity but keep the same size and shape.
    val base =
        Modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line2, CircleShape)
    // The click handler is attached only when enabled, so a dimmed button ignores taps rather than
    // just looking inactive.
    Box(
        modifier = base.then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // With no content description, screen readers do not announce the icon.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = BkColor.ink)
    }
}
