/*
 * Edits one boat, a new one or one loaded by id, and sends its card to SkipperApi. load fills the
 * form from boatDetail (boatFormFrom) and the charter slots from the boat's formats in the fleet.
 * Each field edit replaces form with a copy. save checks the form and the slots, saves the card
 * (with submit, for review), patches the slots when they changed and reloads. Photos are read from
 * the picker as JPEG, uploaded, and their url joins the form's images. Leaving with edits that
 * are not saved asks first. The price list (ListinoSection) appears once the boat has an id.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDateField
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.MediaUploadBody
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/** Lato lungo massimo di una foto della barca, in pixel. */
private const val BOAT_PHOTO_MAX_SIDE = 1600

/**
 * Scheda barca, in creazione (`boatId` null) o in modifica. [onSaved] avvisa il chiamante dopo
 * ogni salvataggio riuscito, perché ricarichi la flotta.
 */
@Composable
fun BoatEditScreen(api: SkipperApi, boatId: String?, onBack: () -> Unit, onSaved: () -> Unit) {
    StatusBarIcons(dark = false)
    val haptic = rememberBkHaptic()
    val scope = rememberCoroutineScope()

    // Starts as the id the caller passed and takes the id the backend returns after the first save
    // of a new boat. From then on, saveBoat updates that boat rather than creating another, the
    // title shows the boat's name, the Stato section and the price list appear, and the button
    // reads "Salva la scheda".
    var currentId by remember { mutableStateOf(boatId) }
    // Until load runs, the form is whatever boatFormFrom gives for no boat. A new boat keeps it as
    // its starting form. An existing boat has it replaced once boatDetail answers.
    var form by remember { mutableStateOf(boatFormFrom(null)) }
    // The form and slots as last loaded or saved: leaving asks first while either differs.
    var savedForm by remember { mutableStateOf(form) }
    // Slots come only from the boat's fleet row inside load. A boat that has never been saved has
    // none, so the Fasce orarie section stays hidden until a save has been followed by a reload.
    var slots by remember { mutableStateOf<List<SlotForm>>(emptyList()) }
    var savedSlots by remember { mutableStateOf<List<SlotForm>>(emptyList()) }
    var status by remember { mutableStateOf<String?>(null) }
    // What the boat still lacks to go to review, as the backend computes it.
    var missing by remember { mutableStateOf<List<String>>(emptyList()) }
    // Only a given id starts in the loading state. With a null boatId, load never runs and the
    // empty form shows at once.
    var loading by remember { mutableStateOf(boatId != null) }
    // While this holds a message, the whole form is replaced by the empty state under the app bar.
    // That covers the reload that follows a save too, since load sets it on any failure.
    var loadError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // Drives the unsaved-changes dialog at the end of the screen. The app-bar back and the system
    // back set it only while dirty is true.
    var askLeave by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // Recomputed on every recomposition. Any edit to the form or the slots makes it true until
    // load or save copies the current values into savedForm and savedSlots.
    val dirty = form != savedForm || slotsChanged(slots, savedSlots)

    // Both requests must succeed before any state is assigned, so a failing fleet call leaves the
    // previous form untouched. A failure only sets loadError. loading is cleared after either
    // outcome.
    suspend fun load(id: String) {
        try {
            val res = api.boatDetail(id)
            // The slots live on the fleet row of the boat; a boat the fleet does not list has none.
            val formats = api.fleet().boats.firstOrNull { it.boatId == id }?.formats.orEmpty()
            // form is assigned before savedForm copies it, so the two are equal and dirty turns
            // false right after a load.
            form = boatFormFrom(res.boat)
            savedForm = form
            slots = slotFormsFrom(formats)
            savedSlots = slots
            // status and missing come from the detail response. Without readiness, missing becomes
            // empty and the Stato section says nothing is lacking.
            status = res.boat?.status
            missing = res.readiness?.missing.orEmpty()
            loadError = null
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        }
        loading = false
    }

    // Keyed on boatId, so a different id from the caller loads again. A null id does nothing.
    LaunchedEffect(boatId) { boatId?.let { load(it) } }

    // submit asks the backend to send the boat to review; then runs after a successful save.
    fun save(submit: Boolean, then: () -> Unit = {}) {
        // Returns at once while a save is running, so a second tap or the dialog's retry cannot
        // start a parallel request.
        if (saving) return
        // The form is checked first, then the slots: the first message found stops the save.
        (form.validate() ?: slotsError(slots))?.let {
            saveError = it
            haptic(false)
            return
        }
        // Set before the coroutine starts, so the guard above sees it on the very next call and
        // the buttons turn disabled or loading in the same frame.
        saving = true
        saveError = null
        scope.launch {
            try {
                // A null currentId makes this a creation. If the response carries no id, the
                // existing id is kept, so an update never loses it.
                val res = api.saveBoat(currentId, form.toInput(), submit)
                currentId = res.id ?: currentId
                val id = currentId
                // Slots are patched only after the card has been saved, only with a known id, and
                // only when they differ from the last saved ones. Unchanged slots cost no request.
                if (id != null && slotsChanged(slots, savedSlots)) api.patchSlots(id, slotsToPatch(slots))
                savedForm = form
                savedSlots = slots
                // Keeps the previous status when the response omits it.
                status = res.status ?: status
                missing = res.missing
                // Ricarica la scheda da ciò che il backend ha salvato (e le fasce di una barca nuova).
                id?.let { load(it) }
                // Picks the toast by outcome. A plain save says "Scheda salvata." A submit with
                // nothing missing says the boat went to review. A submit with res.missing =
                // ["foto"], say, shows the amber message instead.
                toast = when {
                    !submit -> BkToastData("Scheda salvata.", BkChipTone.Ok)
                    res.missing.isEmpty() -> BkToastData("Barca inviata in revisione.", BkChipTone.Ok)
                    else -> BkToastData("Salvata, ma per la revisione manca ancora qualcosa.", BkChipTone.Amber)
                }
                haptic(true)
                // onSaved lets the caller reload the fleet. then runs last, and only on success,
                // so the dialog's retry leaves the screen only once the save went through. On
                // failure the user stays with saveError shown.
                onSaved()
                then()
            } catch (e: Exception) {
                saveError = e.message ?: "Salvataggio non riuscito."
                haptic(false)
            }
            // Runs after both the success and the failure branch, so the buttons are enabled again
            // whatever happened.
            saving = false
        }
    }

    // The photo is read as JPEG, uploaded, and its url is added to the form: saving keeps it.
    fun upload(photo: PickedPhoto) {
        // Set before the coroutine starts. Both photo buttons are disabled while it is true, so
        // from this screen only one upload runs at a time.
        uploading = true
        scope.launch {
            try {
                // The photo is scaled so its longer side is at most BOAT_PHOTO_MAX_SIDE pixels. A
                // null result means the picked image could not be read, and nothing is uploaded.
                val jpeg = photo.readJpeg(BOAT_PHOTO_MAX_SIDE, 85)
                if (jpeg == null) {
                    toast = BkToastData("Immagine non leggibile. Scegline un'altra.", BkChipTone.Danger)
                } else {
                    // The url is appended to the end of images, so the first photo, the one
                    // customers see, stays first. Adding it makes the form dirty until the card is
                    // saved.
                    val url = api.uploadMedia(MediaUploadBody(jpeg.base64)).url
                    if (url != null) form = form.copy(images = form.images + url)
                    else toast = BkToastData("Caricamento non riuscito.", BkChipTone.Danger)
                }
            } catch (e: Exception) {
                toast = BkToastData(e.message ?: "Caricamento non riuscito.", BkChipTone.Danger)
            }
            uploading = false
        }
    }
    // The picker hands each picked or captured photo straight to upload.
    val picker = rememberPhotoPicker { upload(it) }

    // Used by the app bar's back. With nothing unsaved it leaves at once; otherwise it opens the
    // dialog.
    fun leave() {
        if (dirty) askLeave = true else onBack()
    }
    // Enabled only while dirty. When nothing is unsaved, system back is not intercepted here.
    BackHandler(enabled = dirty) { askLeave = true }

    val insets = WindowInsets.statusBars.asPaddingValues()
    val nav = WindowInsets.navigationBars.asPaddingValues()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = insets.calculateTopPadding())) {
            // A new boat is titled "Nuova barca". A saved boat shows its name, or "Scheda barca"
            // when the name field is blank.
            BkAppBar(
                title = if (currentId == null) "Nuova barca" else form.name.ifBlank { "Scheda barca" },
                onBack = { leave() },
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            // return@Column skips the rest of the column but keeps the app bar above, so back
            // still works while loading or after a load error.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                return@Column
            }
            if (loadError != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(
                        icon = Icons.Filled.DirectionsBoat,
                        title = "Impossibile aprire la barca",
                        message = loadError,
                    )
                }
                return@Column
            }

            // verticalScroll lets the long form scroll, and imePadding keeps the focused field
            // above the keyboard. The bottom padding adds the navigation bar height so the last
            // button is not covered.
            Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(horizontal = 18.dp)
                    .padding(top = 14.dp, bottom = 28.dp + nav.calculateBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Stato: solo per una barca già salvata, con ciò che le manca per la revisione.
                if (currentId != null) {
                    // The chip is green only for "published". Every other status, including null,
                    // is amber.
                    CatalogSection(
                        title = "Stato",
                        trailing = {
                            BkChip(
                                text = boatStatusLabel(status),
                                tone = if (status == "published") BkChipTone.Ok else BkChipTone.Amber,
                            )
                        },
                    ) {
                        // missing is the list from the last load or save. Each item is printed in
                        // amber after a "·".
                        if (missing.isEmpty()) {
                            BoatNote("La scheda ha tutto quello che serve per la revisione.")
                        } else {
                            BoatNote("Per andare in revisione manca:")
                            missing.forEach { BoatNote("· $it", BkColor.amber) }
                        }
                    }
                }

                CatalogSection(title = "Barca") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only the two required fields, marked with *, clear saveError on edit.
                        // Validation messages tend to be about them, so typing in either hides the
                        // stale message.
                        BoatTextField("Nome *", form.name, "Es. Aurora") { form = form.copy(name = it); saveError = null }
                        BoatTextField("Posti *", form.maxGuests, "Es. 8", keyboardType = KeyboardType.Number) { form = form.copy(maxGuests = it); saveError = null }
                        // Each BOAT_CATEGORIES pair becomes an option, ticked when its id equals
                        // form.category. "Scegli" shows while boatCategoryLabel finds no label.
                        BkPickerField(
                            label = "Categoria",
                            value = boatCategoryLabel(form.category) ?: "Scegli",
                            options = BOAT_CATEGORIES.map { (id, label) ->
                                BkPickerOption(label, form.category == id) { form = form.copy(category = id) }
                            },
                        )
                        BoatTextField("Modello", form.model, "Es. Apreamare 10") { form = form.copy(model = it) }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) {
                                BoatTextField("Anno", form.year, "Es. 2019", keyboardType = KeyboardType.Number) { form = form.copy(year = it) }
                            }
                            Box(Modifier.weight(1f)) {
                                // Every field keeps the raw typed text, so "10,5" with a comma is
                                // stored as typed. This screen does no parsing.
                                BoatTextField("Lunghezza (m)", form.lengthM, "Es. 10,5", keyboardType = KeyboardType.Decimal) { form = form.copy(lengthM = it) }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) {
                                BoatTextField("Cabine", form.cabins, "0", keyboardType = KeyboardType.Number) { form = form.copy(cabins = it) }
                            }
                            Box(Modifier.weight(1f)) {
                                BoatTextField("Bagni", form.bathrooms, "0", keyboardType = KeyboardType.Number) { form = form.copy(bathrooms = it) }
                            }
                            Box(Modifier.weight(1f)) {
                                BoatTextField("Nodi", form.speedKnots, "Es. 25", keyboardType = KeyboardType.Number) { form = form.copy(speedKnots = it) }
                            }
                        }
                    }
                }

                CatalogSection(title = "Foto", foot = "La prima foto è quella che vedono i clienti.") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The thumbnail row is drawn only when there is at least one photo.
                        if (form.images.isNotEmpty()) {
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                form.images.forEach { url ->
                                    BoatPhoto(url) { form = form.copy(images = form.images - url) }
                                }
                            }
                        }
                        if (uploading) CircularProgressIndicator(Modifier.size(20.dp), color = BkColor.azure)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Gallery and camera feed the same upload path through the picker
                            // callback.
                            BkGhostButton("Galleria", { picker.launchPicker() }, Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary, enabled = !uploading)
                            BkGhostButton("Scatta", { picker.launchCamera() }, Modifier.weight(1f), icon = Icons.Filled.PhotoCamera, enabled = !uploading)
                        }
                    }
                }

                CatalogSection(title = "Dove e come") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BoatTextField("Porto di partenza", form.departurePort, "Es. Marina Grande") { form = form.copy(departurePort = it) }
                        // Same pattern as the category: "Scegli" shows while locationSlug matches
                        // none of BOAT_LOCATIONS.
                        BkPickerField(
                            label = "Località",
                            value = boatLocationLabel(form.locationSlug) ?: "Scegli",
                            options = BOAT_LOCATIONS.map { (slug, label) ->
                                BkPickerOption(label, form.locationSlug == slug) { form = form.copy(locationSlug = slug) }
                            },
                        )
                        BoatTextField("Descrizione", form.description, "Com'è la barca, cosa la rende diversa…", singleLine = false) { form = form.copy(description = it) }
                        BoatTextField("Calendario iCal", form.icalUrl, "https://…", keyboardType = KeyboardType.Uri) { form = form.copy(icalUrl = it) }
                    }
                }

                // The three nets are also what the time-slot rows below read through netForFormat.
                CatalogSection(title = "Netti privata (€)", foot = "Il tuo netto: il prezzo al cliente si calcola da qui.") {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            BoatTextField("Giornata", form.netFullDay, "—", keyboardType = KeyboardType.Decimal) { form = form.copy(netFullDay = it) }
                        }
                        Box(Modifier.weight(1f)) {
                            BoatTextField("Mezza", form.netHalfDay, "—", keyboardType = KeyboardType.Decimal) { form = form.copy(netHalfDay = it) }
                        }
                        Box(Modifier.weight(1f)) {
                            BoatTextField("Tramonto", form.netSunset, "—", keyboardType = KeyboardType.Decimal) { form = form.copy(netSunset = it) }
                        }
                    }
                }

                // Fasce orarie: una riga per format, con il netto che le corrisponde.
                if (slots.isNotEmpty()) {
                    CatalogSection(title = "Fasce orarie") {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // edit writes a new list with the changed slot at its index. That
                            // replaces slots, marks the screen dirty and clears any slot error
                            // shown.
                            slots.forEachIndexed { index, slot ->
                                fun edit(changed: SlotForm) {
                                    slots = slots.toMutableList().also { it[index] = changed }
                                    saveError = null
                                }
                                // netForFormat matches the slot's format to one of the form's
                                // nets. A net of "180" prints the slot label followed by " · netto
                                // 180 €"; a blank one prints "manca il netto".
                                val net = netForFormat(slot.format, form)
                                BoatNote(slot.label + " · " + if (net.isBlank()) "manca il netto" else "netto $net €", BkColor.ink)
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Box(Modifier.weight(1f)) {
                                        BoatTextField("Inizio", slot.start, "09:00") { edit(slot.copy(start = it)) }
                                    }
                                    Box(Modifier.weight(1f)) {
                                        BoatTextField("Fine", slot.end, "18:00") { edit(slot.copy(end = it)) }
                                    }
                                }
                            }
                        }
                    }
                }

                CatalogSection(title = "Vendita") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Picking a mode replaces bookingMode. The per-seat fields below appear
                        // for every mode except "private".
                        BkSegmentedControl(
                            options = BOOKING_MODES.map { BkSegmentOption(it, bookingModeLabel(it)) },
                            selected = form.bookingMode,
                            onSelect = { form = form.copy(bookingMode = it) },
                        )
                        // Il prezzo a posto serve solo quando la barca si vende anche condivisa.
                        if (form.bookingMode != "private") {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Box(Modifier.weight(1f)) {
                                    // Hidden values stay in the form when the mode switches back
                                    // to "private".
                                    BoatTextField("Netto a posto (€)", form.netPricePerSeat, "Es. 90", keyboardType = KeyboardType.Decimal) { form = form.copy(netPricePerSeat = it) }
                                }
                                Box(Modifier.weight(1f)) {
                                    BoatTextField("Posti minimi", form.minSeatsPerBooking, "1", keyboardType = KeyboardType.Number) { form = form.copy(minSeatsPerBooking = it) }
                                }
                            }
                        }
                    }
                }

                CatalogSection(title = "Condizioni") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each toggle writes its Boolean straight into a copy of the form.
                        CatalogToggleRow("Carburante incluso", form.fuelIncluded, { form = form.copy(fuelIncluded = it) })
                        CatalogToggleRow("Rimborso per meteo", form.weatherRefund, { form = form.copy(weatherRefund = it) })
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) {
                                BoatTextField("Cancellazione gratis (ore)", form.cancellationFreeHours, "Es. 48", keyboardType = KeyboardType.Number) { form = form.copy(cancellationFreeHours = it) }
                            }
                            Box(Modifier.weight(1f)) {
                                BoatTextField("Penale (%)", form.cancellationFeePercent, "Es. 30", keyboardType = KeyboardType.Number) { form = form.copy(cancellationFeePercent = it) }
                            }
                        }
                        BoatTextField("Cauzione (€)", form.securityDeposit, "Es. 500", keyboardType = KeyboardType.Decimal) { form = form.copy(securityDeposit = it) }
                        // One item per line; blank lines are dropped when saving.
                        BoatTextField("Incluso nel prezzo", form.includedItems.joinToString("\n"), "Una voce per riga", singleLine = false) {
                            form = form.copy(includedItems = it.split("\n"))
                        }
                    }
                }

                CatalogSection(title = "Documenti") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BoatTextField("Numero di registrazione", form.registrationNumber, "Es. NA 1234") { form = form.copy(registrationNumber = it) }
                        BoatTextField("Passeggeri omologati", form.maxPaxCertified, "Es. 12", keyboardType = KeyboardType.Number) { form = form.copy(maxPaxCertified = it) }
                        BoatTextField("Polizza assicurativa", form.insurancePolicyNumber, "Numero di polizza") { form = form.copy(insurancePolicyNumber = it) }
                        // BkDateField hands back the chosen value, and it is stored as is in
                        // insuranceExpiry.
                        BkDateField("Scadenza polizza", form.insuranceExpiry, { form = form.copy(insuranceExpiry = it) })
                    }
                }

                CatalogSection(title = "Rotte") {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each route is edited by its index in a copy of the list. Removing
                        // filters that index out, so the routes after it shift down by one.
                        form.routes.forEachIndexed { index, route ->
                            RouteEditor(
                                route = route,
                                onChange = { changed -> form = form.copy(routes = form.routes.toMutableList().also { it[index] = changed }) },
                                onRemove = { form = form.copy(routes = form.routes.filterIndexed { i, _ -> i != index }) },
                            )
                        }
                        // Appends a RouteForm with its default values at the end of the list.
                        BkGhostButton(text = "Aggiungi rotta", onClick = { form = form.copy(routes = form.routes + RouteForm()) })
                    }
                }

                // Il listino ha il suo salvataggio: serve una barca già creata.
                currentId?.let { id -> ListinoSection(api, id, onToast = { toast = it }) }

                // Saves without submitting. The button shows the spinner and ignores taps while a
                // save runs.
                BkPrimaryButton(
                    text = if (currentId == null) "Crea la barca" else "Salva la scheda",
                    onClick = { save(submit = false) },
                    modifier = Modifier.padding(top = 2.dp),
                    loading = saving,
                    enabled = !saving,
                )
                // Hidden once the boat is published or waiting for review. A new boat has a null
                // status, so it can be created and submitted in one step.
                if (status != "published" && status != "pending_review") {
                    BkGhostButton(text = "Salva e invia in revisione", onClick = { save(submit = true) }, enabled = !saving)
                }
                // Shows the validation or save error, and is cleared by starting a new save.
                CatalogError(text = saveError)
            }
        }

        // Drawn last in the outer Box, so the toast floats over the form, 18 dp above the
        // navigation bar.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = nav.calculateBottomPadding() + 18.dp),
        )
    }

    // Uscita con modifiche non salvate: riprovare a salvare (e poi uscire), continuare, o uscire.
    if (askLeave) {
        // Tapping outside only closes the dialog, the same as "Continua". The form and its edits
        // are kept.
        AlertDialog(
            onDismissRequest = { askLeave = false },
            title = {
                Text(text = "Modifiche non salvate")
            },
            text = {
                Text(text = "Hai cambiato la scheda della barca senza salvarla. Uscendo ora le modifiche si perdono.")
            },
            confirmButton = {
                TextButton(onClick = { askLeave = false; save(submit = false, then = onBack) }) {
                    // Closes the dialog and saves with then = onBack. Leaving happens only if the
                    // save succeeds, and a failure stays on the screen with its message.
                    Text(text = "Riprova",
                        color = BkColor.azure,
                        fontWeight = FontWeight.Bold)
                }
                TextButton(onClick = { askLeave = false }) {
                    Text(text = "Continua", color = BkColor.muted)
                }
            },
            // The danger colour sets the discard-and-leave choice apart from retry and continue.
            dismissButton = {
                TextButton(onClick = { askLeave = false; onBack() }) {
                    // Calls onBack directly, so the edits are dropped without any request.
                    Text(text = "Esci senza salvare", color = BkColor.danger)
                }
            },
        )
    }
}

/** Etichetta e campo di testo. */
@Composable
private fun BoatTextField(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    // Wraps CatalogTextField in a labelled BkField. Every text input on this screen goes through
    // it, so keyboard type and single-line mode are set here per field.
    BkField(label) {
        CatalogTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            singleLine = singleLine,
            keyboardType = keyboardType,
        )
    }
}

@Composable
private fun BoatNote(text: String, color: Color = BkColor.muted) {
    // A small semibold line, muted by default. The screen passes amber for missing items and ink
    // for slot headings.
    Text(text, style = TextStyle(color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
}

/** Miniatura di una foto caricata, con la × per toglierla dalla scheda. */
@Composable
private fun BoatPhoto(url: String, onRemove: () -> Unit) {
    // A fixed 96×64 dp thumbnail cropped to fill. The close icon sits in its top-right corner and
    // calls onRemove without a ripple.
    val shape = RoundedCornerShape(10.dp)
    Box(Modifier.size(width = 96.dp, height = 64.dp)) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().clip(shape).background(BkColor.card2, shape),
        )
        Icon(
            Icons.Filled.Close,
            contentDescription = "Togli la foto",
            tint = BkColor.ink,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(18.dp)
                .background(BkColor.card, RoundedCornerShape(9.dp))
                .bkNoRippleClickable(onRemove),
        )
    }
}

/** Una rotta: destinazione e partenza, durata, netto e miglia, poi i testi per il cliente. */
@Composable
private fun RouteEditor(route: RouteForm, onChange: (RouteForm) -> Unit, onRemove: () -> Unit) {
    // Holds no state of its own. Each field builds a copy of route and hands it to onChange, and
    // the caller puts it back at the route's index in the form.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                BoatTextField("Destinazione", route.destination, "Es. Capri") { onChange(route.copy(destination = it)) }
            }
            Box(Modifier.weight(1f)) {
                BoatTextField("Da", route.from, "Es. Sorrento") { onChange(route.copy(from = it)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                BoatTextField("Durata", route.duration, "Es. 8h") { onChange(route.copy(duration = it)) }
            }
            Box(Modifier.weight(1f)) {
                BoatTextField("Netto (€)", route.netPrice, "—", keyboardType = KeyboardType.Decimal) { onChange(route.copy(netPrice = it)) }
            }
            Box(Modifier.weight(1f)) {
                BoatTextField("Miglia", route.nm, "—", keyboardType = KeyboardType.Decimal) { onChange(route.copy(nm = it)) }
            }
        }
        BoatTextField("Punti forti", route.highlights, "Es. Faraglioni, Grotta Azzurra", singleLine = false) { onChange(route.copy(highlights = it)) }
        BoatTextField("Itinerario", route.itinerary, "Le tappe, una per riga", singleLine = false) { onChange(route.copy(itinerary = it)) }
        BoatTextField("Programma della giornata", route.dayPlan, "Orari e soste", singleLine = false) { onChange(route.copy(dayPlan = it)) }
        // Calls onRemove right away, with no confirmation.
        Text(
            "Togli la rotta",
            modifier = Modifier.bkNoRippleClickable(onRemove),
            style = TextStyle(color = BkColor.danger, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
        )
        // Separates this route from the next one, or from the "Aggiungi rotta" button after the
        // last route.
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
    }
}
