/*
 * Builds the create or edit form for an external service. On first composition it loads the fleet
 * boats and counterparts, which the form needs, and the product catalogue, which it can do
 * without. Every field has its own remembered state, seeded from existing first, then prefill,
 * then fixed defaults. On each recomposition the code derives the offered formats, the supplier
 * and operator choices and canSave from that state. submit repeats the canSave checks with
 * messages, builds one ServiceFields that drops whatever does not apply to the chosen kind and
 * executor, and then calls createExternal or updateExternal.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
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
    // Defaults apply only when no fleet boat matches boatId; a matched boat contributes its own
    // formats as they are. Example: a boat format with start 09:00 and end 13:00 becomes the hours
    // text "09:00 13:00", the same shape as the defaults.
    val formats = boat?.formats?.map { Triple(it.format, it.label, "${it.start} ${it.end}") }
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
        // The cost is read only for the operator case; blank or unreadable text is sent as null
        // rather than rejected.
        val operatorCostValue = if (chargeBy.value == "operator") parseEuro(operatorCost.value) else null
        val isCharter = kind.value == "charter"
        // Charter services skip the time check because their hours come from the format.
        if (!isCharter && normalizedTime == null) { error.value = "Orario non valido (HH:MM)."; return }
        // Fields that do not apply are nulled. Example: kind "charter" done by "operator" sends no
        // boatId, time or durationMin, keeps charterFormat and sets externalOperatorId. Blank text
        // fields are trimmed to null, and pax 0 becomes null.
        val fields = ServiceFields(
            kind = kind.value,
            boatId = if (chargeBy.value == "boat") pendingBoatId else null,
            date = date.value,
            time = if (isCharter) null else normalizedTime,
            durationMin = if (isCharter) null else durationMin.value,
            charterFormat = if (isCharter) charterFormat.value else null,
            boatProductId = productId.value,
            routeFrom = routeFrom.value.trim().takeIf { it.isNotEmpty() },
            routeTo = routeTo.value.trim().takeIf { it.isNotEmpty() },
            pax = pax.value.takeIf { it > 0 },
            guestName = guestName.value.trim().takeIf { it.isNotEmpty() },
            guestPhone = guestPhone.value.trim().takeIf { it.isNotEmpty() },
            guestEmail = guestEmail.value.trim().takeIf { it.isNotEmpty() },
            guestLocale = guestLocale.value,
            price = priceValue,
            balanceAmount = parseEuro(balance.value),
            supplierId = supplierId.value,
            supplierDueDate = supplierDueDate.value,
            notes = notes.value.trim().takeIf { it.isNotEmpty() },
            externalOperatorId = if (chargeBy.value == "operator") pendingOperatorId else null,
            externalOperatorCost = operatorCostValue,
        )
        // Set before the launch so a second tap during the request finds canSave false.
        saving.value = true
        error.value = null
        // rememberCoroutineScope is cancelled when the screen leaves composition, which also
        // cancels a pending save.
        scope.launch {
            try {
                // existing is a val parameter, so the smart cast in the else branch lets
                // existing.id be read without a null check.
                if (existing == null) api.createExternal(fields) else api.updateExternal(existing.id, fields)
                onSaved()
            } catch (e: Exception) {
                // On failure the form stays open with the message; nothing the user typed is
                // reset.
                error.value = e.message ?: "Salvataggio non riuscito."
            } finally {
                // Runs after success as well, so saving is cleared even when onSaved keeps the
                // screen composed.
                saving.value = false
            }
        }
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
                    // The locale stays nullable and is passed through to ServiceFields unchanged.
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
