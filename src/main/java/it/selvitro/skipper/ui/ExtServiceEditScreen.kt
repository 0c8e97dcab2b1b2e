/*
 * Builds the create or edit form for an external service. On first composition it loads the fleet
 * boats and counterparts, which the form needs, and the product catalogue, which it can do
 * without. Every field has its own remembered state, seeded from existing first, then prefill,
 * then fixed defaults. On each recomposition the code derives the offered formats, the supplier
 * and operator choices and canSave from that state. submit repeats the canSave checks with
 * messages, then hands the form to submitExtService, which drops whatever does not apply to the
 * chosen kind and executor and calls createExtService or updateExtService.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDateField
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Form creazione/modifica di un servizio esterno: niente voucher, niente notifiche.
//
// - [prefill] precompila data, barca, formato e orario;
// - [existing] precarica i campi da un servizio già salvato.

/** Formati proposti quando la barca scelta non ha formati propri. */
private val DEFAULT_FORMATS = listOf(
    Triple("full_day", "Giornata intera", "09:00 18:00"),
    Triple("half_day_am", "Mezza giornata mattina", "09:00 13:00"),
    Triple("half_day_pm", "Mezza giornata pomeriggio", "14:00 18:00"),
    Triple("sunset", "Tramonto", "17:30 20:30"),
)

/**
 * Only existing decides between create and update; prefill can seed just date, boat, format and
 * slot time, and existing values always take precedence over it. onSaved runs only after the API
 * call returns without throwing.
 */
@Composable
fun ExtServiceEditScreen(
    api: SkipperApi,
    prefill: ExtPrefill? = null,
    existing: ExtService? = null,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    StatusBarIcons(false)
    // Fixed for the life of the screen; it picks the titles, the button label and whether loading
    // may choose a default boat.
    val isCreate = existing == null

    // Null means the boats have not arrived yet or their load failed; an empty list is a loaded
    // fleet with no boats and still shows the form.
    val boats = remember { mutableStateOf<List<FleetBoat>?>(null) }
    // Starts empty so the supplier and operator filters below work before the load finishes.
    val counterparts = remember { mutableStateOf<List<Counterpart>>(emptyList()) }
    val products = remember { mutableStateOf<List<BoatProductRow>>(emptyList()) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition as an ISO yyyy-MM-dd string; it is the default date, the
    // fallback when a date field is cleared and the first value of a supplier due date.
    val today = LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE)

    // stato del form
    val kind = remember { mutableStateOf(existing?.kind ?: "charter") }
    // Precedence example: an existing service keeps its own date, a new one takes the prefill
    // date, and with neither the form starts on today.
    val date = remember { mutableStateOf(existing?.date ?: prefill?.date ?: today) }
    // chi la fa: la barca della propria flotta o un operatore esterno
    val chargeBy = remember { mutableStateOf(if (existing?.externalOperatorId != null) "operator" else "boat") }
    val boatId = remember { mutableStateOf(existing?.boatId ?: prefill?.boatId) }
    val operatorId = remember { mutableStateOf(existing?.externalOperatorId) }
    // Amounts are held as editable text, with plainEuro turning the stored number into text;
    // parseEuro turns them back at save time, so a value it cannot read counts as missing.
    val operatorCost = remember { mutableStateOf(existing?.externalOperatorCost?.let(::plainEuro).orEmpty()) }
    val charterFormat = remember { mutableStateOf(existing?.charterFormat ?: prefill?.charterFormat) }
    // Only charter services ignore this; for other kinds it must pass normalizeTime before saving
    // is allowed.
    val time = remember { mutableStateOf(existing?.time ?: prefill?.slotTime ?: "10:00") }
    // Default is 240 minutes (4 h); the stepper moves in 30-minute steps and is sent only for
    // non-charter kinds.
    val durationMin = remember { mutableIntStateOf(existing?.durationMin ?: 240) }
    val productId = remember { mutableStateOf(existing?.boatProductId) }
    val routeFrom = remember { mutableStateOf(existing?.routeFrom.orEmpty()) }
    val routeTo = remember { mutableStateOf(existing?.routeTo.orEmpty()) }
    // Default of two guests; zero is allowed in the stepper and is sent as no pax at all.
    val pax = remember { mutableIntStateOf(existing?.pax ?: 2) }
    val guestName = remember { mutableStateOf(existing?.guestName.orEmpty()) }
    val guestPhone = remember { mutableStateOf(existing?.guestPhone.orEmpty()) }
    val guestEmail = remember { mutableStateOf(existing?.guestEmail.orEmpty()) }
    val guestLocale = remember { mutableStateOf(existing?.guestLocale) }
    val supplierId = remember { mutableStateOf(existing?.supplierId) }
    // Null means no due date; the switch moves it between null and today.
    val supplierDueDate = remember { mutableStateOf(existing?.supplierDueDate) }
    val price = remember { mutableStateOf(existing?.price?.let(::plainEuro).orEmpty()) }
    val balance = remember { mutableStateOf(existing?.balanceAmount?.let(::plainEuro).orEmpty()) }
    val notes = remember { mutableStateOf(existing?.notes.orEmpty()) }

    // Set only while a save request is in flight; it disables the button through canSave and
    // drives the button's loading state.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val slotWarning = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // Boats and counterparts share one try: if either call throws, loadError gets the
            // message, and the error view appears only while boats is still null.
            boats.value = api.fleet().boats
            counterparts.value = api.counterparts(includeArchived = true).counterparts
            loadError.value = null
            // in creazione si parte dalla prima barca della flotta
            if (isCreate && boatId.value == null) {
                // Runs only when creating and when prefill supplied no boat; in edit mode a
                // service without a boat keeps boatId null.
                boatId.value = boats.value?.firstOrNull()?.boatId
            }
        } catch (e: Exception) {
            // An exception without a message still yields a readable error.
            loadError.value = e.message ?: "Errore di caricamento."
        }
        // catalogo opzionale: se non arriva resta vuoto
        try {
            // The catalogue has its own try, catching Throwable, so its failure never blocks the
            // form; an empty list just hides the tour picker.
            products.value = api.products().products
        } catch (_: Throwable) {
            products.value = emptyList()
        }
    }

    // formati proposti per la barca scelta
    val boat = boats.value?.firstOrNull { it.boatId == boatId.value }
    // Defaults apply when no fleet boat matches boatId or the matched boat has no formats; a boat
    // with formats contributes them as they are. Example: a boat format with start 09:00 and end
    // 13:00 becomes the hours text "09:00 13:00", the same shape as the defaults.
    val formats = boat?.formats?.takeIf { it.isNotEmpty() }?.map { Triple(it.format, it.label, "${it.start} ${it.end}") }
        ?: DEFAULT_FORMATS
    // fornitori attivi + quello già agganciato, anche se archiviato
    val supplierOptions = counterparts.value.filter {
        // The archived exception keeps the current choice visible: editing a service tied to an
        // archived supplier still shows that supplier's name instead of falling back to "Diretto".
        it.kind == "supplier" && (!it.archived || it.id == supplierId.value)
    }
    // operatori esterni attivi, stesso criterio dei fornitori
    val operatorOptions = counterparts.value.filter {
        // Without the same exception, an archived operator already on the service would drop out
        // of the list and the picker would read "Scegli".
        it.kind == "operator" && (!it.archived || it.id == operatorId.value)
    }
    // Computed during composition; submit reads this captured value rather than parsing time
    // again.
    val normalizedTime = normalizeTime(time.value)
    // Mirrors the checks in submit, so the button is enabled exactly when submit would not stop on
    // a message. Charter needs a format, every other kind needs a valid time, and the balance and
    // operator cost are never required.
    val canSave = !saving.value
            && parseEuro(price.value) != null
            && (chargeBy.value != "boat" || boatId.value != null)
            && (chargeBy.value != "operator" || operatorId.value != null)
            && (kind.value != "charter" || charterFormat.value != null)
            && (kind.value == "charter" || normalizedTime != null)
    // The top inset pads the whole column; the bottom inset pads the end of the scroll content and
    // lifts the toast.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Validation stops at the first failure, sets its message and returns before saving changes,
    // so a rejected submit never reaches the API.
    fun submit() {
        val priceValue = parseEuro(price.value)
        if (priceValue == null) { error.value = "Inserisci un prezzo."; return }
        val pendingBoatId = boatId.value
        if (chargeBy.value == "boat" && pendingBoatId == null) {
            error.value = "Scegli la barca."; return
        }
        val pendingOperatorId = operatorId.value
        if (chargeBy.value == "operator" && pendingOperatorId == null) {
            error.value = "Scegli l'operatore esterno."; return
        }
        val isCharter = kind.value == "charter"
        // Charter services skip the time check because their hours come from the format.
        if (!isCharter && normalizedTime == null) { error.value = "Orario non valido (HH:MM)."; return }
        // Validated: the request, its toast, the backend's warning and the way back are
        // submitExtService's, the one save path of this form.
        submitExtService(
            scope, error, saving, normalizedTime, kind, date, chargeBy, boatId, operatorId, operatorCost,
            charterFormat, durationMin, productId, routeFrom, routeTo, pax, guestName, guestPhone, guestEmail,
            supplierId, supplierDueDate, price, balance, notes, guestLocale, existing, api, onSaved, onBack,
            toast, slotWarning,
        )
    }

    // Dismissing the warning clears it first and then leaves the screen through onBack.
    SlotWarningDialog(slotWarning.value) {
        slotWarning.value = null
        onBack()
    }

    // The outer Box lets the toast sit over the bottom of the form instead of taking space in the
    // column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = topInset),
        ) {
            BkAppBar(
                if (isCreate) "Servizio esterno" else "Modifica servizio esterno",
                onBack,
                Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            // Copied into a local val so the branches below can smart-cast it to non-null.
            val loadedBoats = boats.value
            // Three states: no boats and no error means loading, no boats with an error means
            // failure, and anything else shows the form, even for an empty fleet.
            when {
                loadedBoats == null && loadError.value == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }

                loadedBoats == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        BkEmptyState(Icons.Filled.DirectionsBoat, "Impossibile caricare", message = loadError.value)
                    }

                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + bottomInset),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    BkLabel("Tipo")
                    // Changing the kind clears the error but keeps format, time and duration, so
                    // switching back restores what was chosen.
                    ExtChoiceRow(
                        listOf("charter" to "Privata", "tour" to "Tour", "transfer" to "Transfer", "other" to "Altro"),
                        kind.value,
                    ) { kind.value = it; error.value = null }

                    // Clearing the date snaps it back to today, so date is never blank at submit.
                    BkDateField("Data", date.value, { date.value = it.ifBlank { today }; error.value = null })

                    // chi la fa: la barca della propria flotta o un operatore esterno
                    BkLabel("Chi la fa")
                    // Switching keeps both boatId and operatorId in state; submit sends only the
                    // one that matches chargeBy.
                    ExtChoiceRow(
                        listOf("boat" to "Barca propria", "operator" to "Operatore esterno"),
                        chargeBy.value,
                    ) { chargeBy.value = it; error.value = null }

                    // Any value other than "boat" shows the operator branch.
                    if (chargeBy.value != "boat") {
                        // operatore esterno: niente barca da scegliere, si registra il costo pattuito
                        BkPickerField(
                            "Operatore esterno",
                            operatorOptions.firstOrNull { it.id == operatorId.value }?.name
                                ?: if (operatorOptions.isEmpty()) "Nessuno in anagrafica" else "Scegli",
                            operatorOptions.map { c ->
                                BkPickerOption(c.name, c.id == operatorId.value) { operatorId.value = c.id }
                            },
                            emptyMessage = "Aggiungi gli operatori esterni dalle Impostazioni.",
                        )
                        // The cost is optional and feeds only the margin hint and
                        // externalOperatorCost.
                        BkField("Costo pattuito (€)") {
                            ExtTextField(operatorCost.value, { operatorCost.value = it }, "importo", KeyboardType.Decimal)
                        }
                    } else {
                        // barca della flotta
                        if (loadedBoats.isEmpty()) {
                            // With no boats, boatId stays null, so saving is blocked while "boat"
                            // is selected.
                            Text(
                                "Nessuna barca in flotta.",
                                style = TextStyle(color = BkColor.faint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        loadedBoats.forEach { fleetBoat ->
                            ExtBoatRow(fleetBoat, fleetBoat.boatId == boatId.value) {
                                // Example: with "sunset" chosen, tapping a boat whose formats lack
                                // "sunset" sets the format to null, and the user must pick again
                                // before saving.
                                boatId.value = fleetBoat.boatId
                                // il formato scelto resta solo se anche la nuova barca lo offre
                                if (fleetBoat.formats.none { it.format == charterFormat.value }) {
                                    charterFormat.value = null
                                }
                                // The error is cleared on every boat tap, even when the same boat
                                // is tapped again.
                                error.value = null
                            }
                        }
                    }

                    // In the charter branch the format list comes from the boat chosen through
                    // boatId, even when the service is handed to an operator.
                    if (kind.value == "charter") {
                        BkLabel("Formato")
                        // Selection compares by the format key, not by label, so two boats can
                        // label the same key differently.
                        formats.forEach { (format, label, hours) ->
                            ExtFormatRow(label, hours, charterFormat.value == format) {
                                charterFormat.value = format
                                error.value = null
                            }
                        }
                        if (chargeBy.value == "operator") {
                            Text(
                                "Affidata fuori: il formato vale per il cliente, nessuna barca tua viene occupata.",
                                style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    } else {
                        BkLabel("Orario e durata")
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) {
                                BkField("Orario (HH:MM)") {
                                    ExtTextField(time.value, { time.value = it }, "10:00")
                                }
                            }
                            Box(Modifier.weight(1f)) {
                                // Example: 270 minutes shows "4 h 30 min", and 240 shows "4 h".
                                val h = durationMin.value / 60
                                val m = durationMin.value % 60
                                val label = if (m == 0) "$h h" else "$h h $m min"
                                // Decrement works only above 30 and increment only below 720, so
                                // from the default of 240 the reachable range is 30 to 720
                                // minutes.
                                ExtStepperRow(
                                    "Durata",
                                    label,
                                    { if (durationMin.value > 30) durationMin.value -= 30 },
                                    { if (durationMin.value < 720) durationMin.value += 30 },
                                )
                            }
                        }
                        // The tour picker appears only for "tour" when the catalogue loaded with
                        // at least one entry; productId survives kind changes and is sent whatever
                        // the kind.
                        if (kind.value == "tour" && products.value.isNotEmpty()) {
                            BkPickerField(
                                "Tour del catalogo",
                                products.value.firstOrNull { it.id == productId.value }?.name ?: "Nessuno",
                                listOf(BkPickerOption("Nessuno", productId.value == null) { productId.value = null }) +
                                    products.value.map { p ->
                                        BkPickerOption(p.name ?: "Servizio", p.id == productId.value) {
                                            // A catalogue entry without a name is listed as
                                            // "Servizio" but selected by its id.
                                            productId.value = p.id
                                        }
                                    },
                            )
                        }
                    }

                    BkLabel("Rotta e ospiti")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            BkField("Da") { ExtTextField(routeFrom.value, { routeFrom.value = it }, "Sorrento") }
                        }
                        Box(Modifier.weight(1f)) {
                            BkField("A") { ExtTextField(routeTo.value, { routeTo.value = it }, "Capri") }
                        }
                    }
                    // Bounded to 0..200; 0 shows "0 ospiti" and is sent as no pax.
                    ExtStepperRow(
                        "Ospiti",
                        if (pax.value == 1) "1 ospite" else "${pax.value} ospiti",
                        { if (pax.value > 0) pax.value -= 1 },
                        { if (pax.value < 200) pax.value += 1 },
                    )

                    BkLabel("Cliente")
                    BkField("Nome e cognome") {
                        ExtTextField(guestName.value, { guestName.value = it }, "Nome del cliente")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            BkField("Telefono") {
                                ExtTextField(guestPhone.value, { guestPhone.value = it }, "+39 …", KeyboardType.Phone)
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            BkField("Email") {
                                ExtTextField(guestEmail.value, { guestEmail.value = it }, "facoltativa", KeyboardType.Email)
                            }
                        }
                    }
                    // The locale stays nullable and is passed through to submitExtService unchanged.
                    SkLocalePicker("Lingua del cliente", guestLocale.value, { guestLocale.value = it })

                    // canale: fornitore che manda il cliente, oppure cliente diretto
                    BkLabel("Canale")
                    // The first option, "Diretto", maps to a null supplierId; the label falls back
                    // to "Diretto" whenever the selected id is not among the filtered options.
                    BkPickerField(
                        "Chi manda il cliente",
                        supplierOptions.firstOrNull { it.id == supplierId.value }?.name ?: "Diretto",
                        listOf(BkPickerOption("Diretto", supplierId.value == null) { supplierId.value = null }) +
                            supplierOptions.map { c ->
                                BkPickerOption(c.name, c.id == supplierId.value) { supplierId.value = c.id }
                            },
                    )
                    // The due date controls appear only once a supplier is chosen.
                    if (supplierId.value != null) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Scadenza pagamento fornitore",
                                Modifier.weight(1f),
                                style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                            )
                            // Turning the switch on starts the due date at today; turning it off
                            // sets it back to null.
                            Switch(
                                checked = supplierDueDate.value != null,
                                onCheckedChange = { on -> supplierDueDate.value = if (on) today else null },
                            )
                        }
                        if (supplierDueDate.value != null) {
                            // A cleared due date snaps back to today, so while the switch is on
                            // the value is never blank.
                            BkDateField("Scadenza", supplierDueDate.value, { supplierDueDate.value = it.ifBlank { today } })
                        }
                    }

                    BkLabel("Importi")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            BkField("Prezzo del servizio (€)") {
                                ExtTextField(price.value, { price.value = it }, "importo", KeyboardType.Decimal)
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            BkField("Da incassare a bordo (€)") {
                                ExtTextField(balance.value, { balance.value = it }, "vuoto = niente", KeyboardType.Decimal)
                            }
                        }
                    }
                    // spiegazione dell'avere e, con operatore esterno, margine stimato
                    val amountsHint = buildString {
                        // The hint text depends only on whether a supplier is chosen, not on the
                        // amounts.
                        append(
                            if (supplierId.value != null) "Avere dal fornitore = prezzo meno quanto incassi a bordo."
                            else "Cliente diretto: avere = quanto il cliente deve ancora.",
                        )
                        val priceValue = parseEuro(price.value)
                        if (chargeBy.value == "operator" && priceValue != null) {
                            // Example: price 500 with cost 350 gives a margin of 150; with the
                            // cost blank or unreadable it counts as 0, so the margin equals the
                            // price.
                            append(" Margine stimato " + euro(priceValue - (parseEuro(operatorCost.value) ?: 0.0)) + ".")
                        }
                    }
                    Text(
                        amountsHint,
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )

                    BkLabel("Note")
                    BkField("Note") {
                        ExtTextField(notes.value, { notes.value = it }, "Itinerario, accordi, skipper", singleLine = false)
                    }

                    // Shows the first validation message or the save failure, right above the
                    // button.
                    error.value?.let {
                        Text(
                            it,
                            style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }

                    // The fourth argument is the loading flag and the fifth enables the button;
                    // the alpha dims it to 0.6 whenever canSave is false.
                    BkPrimaryButton(
                        if (isCreate) "Salva servizio esterno" else "Salva modifiche",
                        { submit() },
                        Modifier.alpha(if (canSave) 1f else 0.6f),
                        saving.value,
                        canSave,
                    )

                    Text(
                        "Nessun voucher, nessuna notifica: è solo la tua organizzazione e la tua contabilità.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        // Clearing toast on dismiss is the only way the callback changes state; padding keeps it
        // 18 dp above the navigation bar.
        BkToast(
            toast.value,
            { toast.value = null },
            Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset + 18.dp),
        )
    }
}

/*
 * Collects the values of an external-service edit form from Compose state holders and sends them
 * to SkipperApi as a create or an update, plus small setters for dates and charter format. Data
 * moves from the MutableState parameters into a key/value map. That map goes through
 * withGuestLocale and is sent inside a coroutine started on the caller's scope. The result then
 * drives a toast, the onSaved callback, and either a warning or a delayed return via onBack.
 * isSubmitting and errorMessage are shared with the screen: the submit call sets both before
 * launching, and the coroutine clears isSubmitting on every outcome.
 */

/**
 * Each of these readers returns the current value of the holder it is given, with no write or side
 * effect.
 */
private fun fleetBoatsOf(state: MutableState<List<FleetBoat>>): List<FleetBoat> = state.value

private fun counterpartsOf(state: MutableState<List<Counterpart>>): List<Counterpart> = state.value

private fun boatProductRowsOf(state: MutableState<List<BoatProductRow>>): List<BoatProductRow> = state.value

private fun loadErrorValue(state: MutableState<String?>): String? = state.value

private fun kindValue(state: MutableState<String?>): String? = state.value

private fun dateValue(state: MutableState<String?>): String? = state.value

private fun chargeByValue(state: MutableState<String?>): String? = state.value

private fun fleetIdValue(state: MutableState<String?>): String? = state.value

private fun operatorIdValue(state: MutableState<String?>): String? = state.value

private fun operatorCostValue(state: MutableState<String?>): String? = state.value

private fun charterFormatValue(state: MutableState<String?>): String? = state.value

private fun timeValue(state: MutableState<String?>): String? = state.value

private fun durationValue(state: MutableIntState): Int = state.intValue

private fun boatProductIdValue(state: MutableState<String?>): String? = state.value

private fun routeFromValue(state: MutableState<String>): String = state.value

private fun routeToValue(state: MutableState<String>): String = state.value

private fun paxValue(state: MutableIntState): Int = state.intValue

private fun guestNameValue(state: MutableState<String>): String = state.value

private fun guestPhoneValue(state: MutableState<String>): String = state.value

private fun guestEmailValue(state: MutableState<String>): String = state.value

private fun guestLocaleValue(state: MutableState<String?>): String? = state.value

private fun supplierIdValue(state: MutableState<String?>): String? = state.value

private fun supplierDueDateValue(state: MutableState<String?>): String? = state.value

private fun priceValue(state: MutableState<String?>): String? = state.value

private fun balanceValue(state: MutableState<String?>): String? = state.value

private fun notesValue(state: MutableState<String>): String = state.value

private fun isSubmittingValue(state: MutableState<Boolean>): Boolean = state.value

private fun errorMessageValue(state: MutableState<String?>): String? = state.value

private fun toastValue(state: MutableState<BkToastData?>): BkToastData? = state.value

private fun saveWarningTextValue(state: MutableState<String?>): String? = state.value

/**
 * Writes the flag unconditionally, so repeated calls with the same value just leave it as is.
 */
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Persists the form, updating [existing] or creating a new service. After a save it toasts and
 * calls [onSaved]; if the response carries a warning it shows the warning and stays, otherwise it
 * returns to the previous screen after a short pause.
 */
private fun submitExtService(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    time: String?,
    kind: MutableState<String>,
    date: MutableState<String>,
    chargeBy: MutableState<String>,
    fleetId: MutableState<String?>,
    operatorId: MutableState<String?>,
    operatorCost: MutableState<String>,
    charterFormat: MutableState<String?>,
    durationMin: MutableIntState,
    boatProductId: MutableState<String?>,
    routeFrom: MutableState<String>,
    routeTo: MutableState<String>,
    pax: MutableIntState,
    guestName: MutableState<String>,
    guestPhone: MutableState<String>,
    guestEmail: MutableState<String>,
    supplierId: MutableState<String?>,
    supplierDueDate: MutableState<String?>,
    price: MutableState<String>,
    balance: MutableState<String>,
    notes: MutableState<String>,
    guestLocale: MutableState<String?>,
    existing: ExtService?,
    api: SkipperApi,
    onSaved: () -> Unit,
    onBack: () -> Unit,
    toast: MutableState<BkToastData?>,
    saveWarning: MutableState<String?>,
) {
    // Clearing the error first means a message from an earlier failed attempt is not shown next to
    // a new submission.
    errorMessage.value = null
    // Set synchronously, before the coroutine starts, so the screen is in its busy state as soon
    // as this function returns.
    isSubmitting.value = true
    // The map built below, together with guestLocale.value, is handed to withGuestLocale, and
    // whatever that returns is what the API call receives.
    var fields = buildMap<String, Any?> {
            put("kind", kind.value)
            put("date", date.value)
            // Boat or operator: only the fields of the chosen chargeBy are sent.
            put(
                "fleetId",
                if (chargeBy.value == "boat") fleetId.value else null,
            )
            put(
                "externalOperatorId",
                if (chargeBy.value == "operator") operatorId.value else null,
            )
            // The operator cost is passed through parseEuro only when chargeBy is "operator";
            // for any other value the key is present with a null value.
            put(
                "externalOperatorCost",
                if (chargeBy.value == "operator") {
                    parseEuro(operatorCost.value)
                } else {
                    null
                },
            )
            // Charter format is sent only when kind is "charter"; for a tour, for example, the key
            // holds null.
            put(
                "charterFormat",
                if (kind.value == "charter") charterFormat.value else null,
            )
            // Every kind except a charter carries a time and a duration.
            if (kind.value != "charter") {
                put("time", time)
                put("durationMin", durationMin.intValue)
            }
            // Only a "tour" carries a boat product id; every other kind sends null under this key.
            put(
                "boatProductId",
                if (kind.value == "tour") boatProductId.value else null,
            )
            // Free-text fields are trimmed, so "  Capri " is sent as "Capri". Blank input becomes
            // an empty string, not null.
            put("routeFrom", routeFrom.value.trim())
            put("routeTo", routeTo.value.trim())
            put("pax", pax.intValue)
            put("guestName", guestName.value.trim())
            put("guestPhone", guestPhone.value.trim())
            put("guestEmail", guestEmail.value.trim())
            put("supplierId", supplierId.value)
            // A due date left in state is dropped when no supplier is selected. With supplierId
            // null, supplierDueDate is sent as null whatever the date holder contains.
            put(
                "supplierDueDate",
                if (supplierId.value != null) supplierDueDate.value else null,
            )
            put("price", parseEuro(price.value))
            put("balanceAmount", parseEuro(balance.value))
            put("notes", notes.value.trim())
        }.withGuestLocale(guestLocale.value)
    // The request runs asynchronously, so submitExtService returns before the save finishes. The
    // map captured in fields is what is sent, even if the form changes meanwhile.
    scope.launch {
        try {
            // A non-null existing selects an update keyed by its id; otherwise a new service is
            // created.
            val result = if (existing != null) {
                api.updateExtService(existing.id, fields)
            } else {
                api.createExtService(fields)
            }
            toast.value = BkToastData(
                if (existing != null) "Servizio aggiornato." else "Servizio esterno salvato.",
                BkChipTone.Ok,
            )
            // onSaved runs before the warning check, so it is called both when the result has a
            // warning and when it does not.
            onSaved()
            // With a warning the screen stays open and onBack is not called here; dismissing the
            // SlotWarningDialog is the path that leaves.
            if (result.warning != null) {
                // Saved with a warning: stay on the screen and show it.
                saveWarning.value = result.warning
            } else {
                // Waits 1200 ms so the success toast is still showing on this screen before onBack
                // navigates away.
                delay(1200)
                onBack()
            }
        } catch (e: Exception) {
            // Any exception from the API call or the callbacks ends up here. When the exception
            // has no message, the fixed Italian fallback text is shown instead.
            errorMessage.value = e.message ?: "Operazione non riuscita."
        } finally {
            // Runs after success, warning or failure alike, so the busy state never stays on after
            // the coroutine ends.
            isSubmitting.value = false
        }
    }
}

/** Clears the save warning and returns to the previous screen. */
private fun dismissWarning(onBack: () -> Unit, saveWarning: MutableState<String?>) {
    // The warning is cleared before navigating, so it is not still set if the screen is shown
    // again.
    saveWarning.value = null
    onBack()
}

/** Sets the picked date (falling back to [dateOrNull]) and clears the submit error. */
private fun applyDateSuggestion(
    dateOrNull: String?,
    date: MutableState<String?>,
    errorMessage: MutableState<String?>,
    confirmedSuggestion: String?,
) {
    // The confirmed suggestion wins when present. If both it and dateOrNull are null, the date
    // becomes null.
    date.value = confirmedSuggestion ?: dateOrNull
    errorMessage.value = null
}

/** Sets the charter format and clears the submit error. */
private fun applyCharterFormat(
    format: String,
    charterFormat: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    charterFormat.value = format
    errorMessage.value = null
}

/** Sets the supplier due date to [isoDate] when checked, clears it otherwise. */
private fun applySupplierDue(sameAsPayment: Boolean, isoDate: String?, supplierDueDate: MutableState<String?>) {
    // With sameAsPayment true and isoDate "2024-06-01" the due date becomes "2024-06-01"; with
    // false it becomes null whatever isoDate is.
    supplierDueDate.value = if (sameAsPayment) isoDate else null
}

/** Sets the supplier due date from a date pick, falling back to [isoDate]. */
private fun applySupplierDate(isoDate: String?, pickedIso: String?, supplierDueDate: MutableState<String?>) {
    // A picked date overrides isoDate; only when nothing was picked does the due date fall back to
    // isoDate, which may itself be null.
    supplierDueDate.value = pickedIso ?: isoDate
}

/** A plain euro number without a trailing ".00", e.g. 850.0 → "850". */
fun plainEuro(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.2f".format(Locale.ITALY, value)

/*
 * Two private composables draw tappable card rows, one for a boat and one for a format option.
 * Neither keeps any state of its own. The caller passes the selected flag and gets onSelect on a
 * tap, so the row only changes look once the caller recomposes it with a new flag. Both rows share
 * the same selected styling: the card2 background, an azure 1.5dp border in place of a 1dp line
 * border, and a trailing check icon.
 */

// Selectable card row for a boat; the border thickens and a check mark shows when selected.
@Composable
private fun ExtBoatRow(boat: FleetBoat, selected: Boolean, onSelect: () -> Unit) {
    // One shape feeds clip, background and border, so all three follow the same rounded corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // The click handler sits before padding in the modifier chain, so the whole card responds to
    // taps, padding included.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A null content description makes screen readers skip the icon; only its tint reflects
        // selection.
        Icon(Icons.Filled.DirectionsBoat, null, Modifier.size(16.dp),
            tint = if (selected) BkColor.azure else BkColor.faint)
        // weight(1f) gives the name all leftover width, which pushes the check icon to the far
        // right.
        Text(boat.name, Modifier.weight(1f),
            style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = BkColor.azure)
    }
}

// Selectable card row showing a format label with its window text underneath.
@Composable
private fun ExtFormatRow(label: String, window: String, selected: Boolean, onSelect: () -> Unit) {
    // This is the same tile radius as the boat row.
    val shape = RoundedCornerShape(BkRadius.tile)
    // This row pads 11dp vertically instead of 12dp, which makes its two-line content a little
    // tighter.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The weighted column takes the free width and stacks the label over the window with 1dp
        // between them.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Text(window, style = TextStyle(
                color = BkColor.muted, fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold
            ))
        }
        // Unselected rows have no icon here, so the column stretches to the card's edge.
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = BkColor.azure)
    }
}

/*
 * Renders a stepper row for editing a value and replaces the boat list held in a Compose state.
 * The row keeps no count of its own: the caller supplies the text to show and the two callbacks,
 * so each tap must update the caller's state and pass back new text before the row changes. The
 * label and value sit in a column that takes all spare width, which pushes the two fixed 32dp
 * buttons to the right edge.
 */

// A row with a label and value on the left and round minus / plus buttons on the right.
@Composable
private fun ExtStepperRow(
    label: String,
    valueText: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // The background and the border use the same rounded field shape so they line up. Padding
    // comes after the border, so the contents are inset inside the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all width left over after the two buttons and the 10dp gap
        // between them.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            BkLabel(label)
            Text(
                text = valueText,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // The box is clipped before its fill, so the card colour follows the 10dp rounded corners.
        // Taps anywhere in the 32dp square call onMinus, with no ripple shown.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onMinus),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription means accessibility services get no description from the
            // icon itself.
            Icon(
                imageVector = Icons.Filled.Remove,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = BkColor.ink,
            )
        }

        Spacer(Modifier.size(10.dp))

        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onPlus),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = BkColor.ink,
            )
        }
    }
}

/**
 * Assigning value swaps in the whole list rather than mutating the old one. The list is stored by
 * reference, not copied, so later changes to it are seen through the state.
 */
private fun setFleetBoats(state: MutableState<List<FleetBoat>>, list: List<FleetBoat>) {
    state.value = list
}

/*
 * Private one-line setters, each assigning its argument to a Compose state holder the caller
 * passes in, so callers update screen state through a function call rather than writing the holder
 * directly. None of them keeps state of its own: every write goes to the holder it is given, and
 * Compose readers of that holder see the new value on their next recomposition.
 */

// Small state-setter helpers that write values into Compose state.

private fun setCounterparts(state: MutableState<List<Counterpart>>, list: List<Counterpart>) { state.value = list }

/**
 * The whole list is replaced with the reference passed in, without merging with or copying the
 * previous contents; an empty list clears the rows.
 */
private fun setBoatProducts(state: MutableState<List<BoatProductRow>>, list: List<BoatProductRow>) { state.value = list }

/**
 * The text setters are identical apart from their names; any String, including an empty one,
 * overwrites the previous value unconditionally.
 */
private fun setLoadError(state: MutableState<String>, s: String) { state.value = s }

private fun setKind(state: MutableState<String>, s: String) { state.value = s }

private fun setDate(state: MutableState<String>, s: String) { state.value = s }

private fun setChargeBy(state: MutableState<String>, s: String) { state.value = s }

private fun setBoatId(state: MutableState<String>, s: String) { state.value = s }

private fun setOperatorId(state: MutableState<String>, s: String) { state.value = s }

private fun setOperatorCost(state: MutableState<String>, s: String) { state.value = s }

private fun setCharterFormat(state: MutableState<String>, s: String) { state.value = s }

private fun setTime(state: MutableState<String>, s: String) { state.value = s }

/**
 * MutableIntState stores a primitive Int through intValue, avoiding the boxing a MutableState<Int>
 * would need; no range check is done, so negative or out-of-range values are stored as given.
 */
private fun setDurationMin(state: MutableIntState, i: Int) { state.intValue = i }

private fun setProductId(state: MutableState<String>, s: String) { state.value = s }

private fun setRouteFrom(state: MutableState<String>, s: String) { state.value = s }

private fun setRouteTo(state: MutableState<String>, s: String) { state.value = s }

/**
 * This setter behaves like the one above: the value is written unchecked.
 */
private fun setPax(state: MutableIntState, i: Int) { state.intValue = i }

private fun setGuestName(state: MutableState<String>, s: String) { state.value = s }

private fun setGuestPhone(state: MutableState<String>, s: String) { state.value = s }

private fun setGuestEmail(state: MutableState<String>, s: String) { state.value = s }

private fun setGuestLocale(state: MutableState<String>, s: String) { state.value = s }

private fun setSupplierId(state: MutableState<String>, s: String) { state.value = s }

private fun setSupplierDueDate(state: MutableState<String>, s: String) { state.value = s }

private fun setPrice(state: MutableState<String>, s: String) { state.value = s }

private fun setBalance(state: MutableState<String>, s: String) { state.value = s }

private fun setNotes(state: MutableState<String>, s: String) { state.value = s }

private fun setErrorMessage(state: MutableState<String>, s: String) { state.value = s }

/**
 * The parameter is non-null while the holder is nullable, so this helper can only show a toast and
 * never clear it back to null.
 */
private fun setToast(state: MutableState<BkToastData?>, data: BkToastData) { state.value = data }

private fun setSaveWarning(state: MutableState<String>, s: String) { state.value = s }

/** Scelta a segmenti fra coppie (valore, etichetta). */
@Composable
fun ExtChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    BkSegmentedControl(options.map { (value, label) -> BkSegmentOption(value, label) }, selected, onSelect)
}
