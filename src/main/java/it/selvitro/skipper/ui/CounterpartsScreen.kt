/*
 * Shows the suppliers and external operators in one list and opens a form over it to create, edit,
 * archive or restore an entry. CounterpartsScreen loads every counterpart once, archived ones
 * included, and then filters the list on the device by the chosen kind and by the archived switch,
 * so changing either one never calls the API again. The editing state picks the overlay. When
 * CounterpartEditScreen finishes a save or an archive it calls onSaved, and the parent then closes
 * the form, shows a toast and reloads the list. CounterpartCard draws one row and reports taps
 * back through onOpen.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDangerButton
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import kotlinx.coroutines.launch

/**
 * Fornitori e operatori esterni. La scelta sopra la lista filtra per tipo;
 * le schede archiviate si mostrano a richiesta.
 */
@Composable
fun CounterpartsScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(dark = false)

    // Holds either "supplier" or "operator". The list filter compares it exactly, but the labels
    // treat any value other than "supplier" as the operator case.
    var kind by remember { mutableStateOf("supplier") }
    var showArchived by remember { mutableStateOf(false) }
    // Null means nothing has loaded yet. Together with loadError it selects the spinner, the error
    // state or the list below.
    var items by remember { mutableStateOf<List<Counterpart>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Pair<String, Counterpart?>?>(null) } // tipo e scheda in modifica (null = nuova)
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and after every save. A failure keeps the last good list, so a
    // reload that fails after a success leaves the entries on screen.
    suspend fun load() {
        try {
            // Always asks for archived entries too, so the "Mostra archiviati" switch can show
            // them with no second request.
            items = api.counterparts(includeArchived = true).counterparts
            loadError = null
        } catch (e: Exception) {
            // An exception with no message falls back to a fixed text, so loadError is never null
            // after a failure.
            loadError = e.message ?: "Errore di caricamento."
            // Con la lista già mostrata l'errore arriva anche come avviso.
            if (items != null) toast = BkToastData(loadError ?: "Errore di caricamento.", BkChipTone.Danger)
        }
    }

    // The Unit key runs the first load only once while the screen stays composed. Later reloads
    // come from onSaved.
    LaunchedEffect(Unit) { load() }

    // Both insets are read here because the screen draws under the system bars. The top one pads
    // the content, and the bottom one is added to the scroll end and the toast offset.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Children of this Box paint in order, so the edit form covers the list and the toast sits
    // above both.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = top)) {
            BkAppBar(
                title = "Fornitori e operatori esterni",
                onBack = onBack,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
                // Changing the choice only reassigns kind, and recomposition then filters the list
                // already held in memory.
                ExtChoiceRow(
                    listOf("supplier" to "Fornitori", "operator" to "Operatori esterni"),
                    kind,
                ) { kind = it }
            }

            // Copied into a local value so the null checks below smart-cast a single read of the
            // state.
            val all = items
            when {
                // Spinner only while no list and no error exist. That is the state before the
                // first load returns.
                all == null && loadError == null -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = BkColor.azure) }
                // Reached only when the very first load failed, because once items is set this
                // branch no longer applies.
                all == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(
                        Icons.Filled.Business,
                        "Impossibile caricare",
                        message = loadError,
                    )
                }
                else -> {
                    // Example: a loaded list holds an active supplier, an archived supplier and an
                    // operator. With kind "supplier" and the switch off, only the active supplier
                    // is shown. Turning the switch on adds the archived one, shown faded by
                    // CounterpartCard.
                    val shown = all.filter { it.kind == kind && (showArchived || !it.archived) }
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 18.dp)
                            .padding(bottom = 24.dp + navPad),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        val newLabel = if (kind == "supplier") "Nuovo fornitore" else "Nuovo operatore esterno"
                        // Opens the form with the current kind and no entry. A null entry is what
                        // makes the form create rather than update.
                        BkGhostButton(newLabel, { editing = kind to null })
                        // The empty state uses the filtered list, so it also appears when only
                        // archived entries exist and the switch is off.
                        if (shown.isEmpty()) {
                            BkEmptyState(
                                icon = if (kind == "supplier") Icons.Filled.Business else Icons.Filled.Groups,
                                title = if (kind == "supplier") "Nessun fornitore" else "Nessun operatore esterno",
                                message = if (kind == "supplier") {
                                    "Hotel, agenzie e concierge che ti mandano clienti."
                                } else {
                                    "Gli armatori a cui affidi un'uscita quando sei pieno."
                                },
                            )
                        }
                        // Passes the current kind together with the entry. That matches c.kind,
                        // because the filter above only lets through entries of this kind.
                        shown.forEach { c -> CounterpartCard(c) { editing = kind to c } }

                        Row(
                            Modifier.fillMaxWidth().padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Mostra archiviati", modifier = Modifier.weight(1f),
                                style = TextStyle(
                                    color = BkColor.muted, fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                            Switch(checked = showArchived, onCheckedChange = { showArchived = it })
                        }
                        Text(
                            "Una ditta che fa entrambe le cose ha due schede.",
                            style = TextStyle(
                                color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }
        }

        // Scheda di creazione/modifica, sopra la lista.
        editing?.let { (editKind, editItem) ->
            BackHandler { editing = null }
            CounterpartEditScreen(
                api = api,
                kind = editKind,
                item = editItem,
                onBack = { editing = null },
                onSaved = { msg ->
                    editing = null
                    toast = BkToastData(msg, BkChipTone.Ok)
                    scope.launch { load() }
                },
            )
        }

        // Given null it shows nothing. onDismiss clears the state, so the same message can be
        // shown again later.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = navPad + 18.dp),
        )
    }
}

@Composable
private fun CounterpartCard(c: Counterpart, onOpen: () -> Unit) {
    // Archived entries are faded to 60% opacity as well as getting the chip. The whole card opens
    // the form through onOpen, with no ripple.
    BkCard(
        Modifier.fillMaxWidth().alpha(if (c.archived) 0.6f else 1f).bkNoRippleClickable(onOpen),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // isSupplier picks both the background and the icon tint, so the two kinds look
            // different even in a mixed list.
            Box(
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (c.isSupplier) BkColor.azure.copy(alpha = 0.1f) else BkColor.tealBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (c.isSupplier) Icons.Filled.Business else Icons.Filled.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (c.isSupplier) BkColor.azure2 else BkColor.teal,
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        c.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = TextStyle(
                            color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        ),
                    )
                    if (c.archived) BkChip("Archiviato", tone = BkChipTone.Neutral)
                }
                // Null fields are dropped by listOfNotNull and blank strings by the filter.
                // Example: contact "Reception", phone "" and payment terms 30 give "Reception · 30
                // gg".
                val sub = listOfNotNull(c.contact, c.phone, c.paymentTermsDays?.let { "$it gg" })
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                // With no contact, phone or terms the second line is left out entirely instead of
                // showing as an empty row.
                if (sub.isNotEmpty()) {
                    Text(
                        sub, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = TextStyle(
                            color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
            Icon(
                Icons.Filled.ChevronRight, contentDescription = null,
                modifier = Modifier.size(14.dp), tint = BkColor.faint,
            )
        }
    }
}

/** Crea o modifica una controparte; una scheda archiviata si può ripristinare. */
@Composable
private fun CounterpartEditScreen(
    api: SkipperApi,
    kind: String,
    item: Counterpart?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // Only "supplier" counts as a supplier here. Every other kind gets the operator texts and
    // placeholders.
    val isSupplier = kind == "supplier"
    // Each field is filled from the entry when the form enters composition, and nulls become empty
    // strings. A new entry starts with every field empty.
    var name by remember { mutableStateOf(item?.name ?: "") }
    var contact by remember { mutableStateOf(item?.contact ?: "") }
    var phone by remember { mutableStateOf(item?.phone ?: "") }
    var email by remember { mutableStateOf(item?.email ?: "") }
    var iban by remember { mutableStateOf(item?.iban ?: "") }
    // Kept as text so the user can type freely. It becomes an Int only in payload, and save checks
    // it first.
    var days by remember { mutableStateOf(item?.paymentTermsDays?.toString() ?: "") }
    var notes by remember { mutableStateOf(item?.notes ?: "") }
    // Shared by save and archive. It drives the button spinner and disables Salva while a request
    // is running.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmArchive by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Every text field is trimmed, so an all-space value is sent as an empty string. Payment days
    // become an Int or null, so " 30 " is sent as 30 and an empty field as null.
    fun payload(includeKind: Boolean): Map<String, Any?> = buildMap {
        // The kind is sent only when creating. An update never changes the kind of an existing
        // entry.
        if (includeKind) put("kind", kind)
        put("name", name.trim())
        put("contact", contact.trim())
        put("phone", phone.trim())
        put("email", email.trim())
        put("iban", iban.trim())
        put("paymentTermsDays", days.trim().toIntOrNull())
        put("notes", notes.trim())
    }

    fun save() {
        // An empty days field is allowed and becomes null. Text such as "30 gg" stops the save
        // here with an error and no request.
        if (days.isNotBlank() && days.trim().toIntOrNull() == null) { error = "Giorni di pagamento non validi."; return }
        busy = true; error = null
        scope.launch {
            try {
                // A non-null item means editing, which updates by id. Otherwise a new entry is
                // created and the confirmation text depends on the kind.
                if (item != null) {
                    api.updateCounterpart(item.id, payload(includeKind = false))
                    // onSaved runs only after the API call returns. A failure jumps to the catch,
                    // so the form stays open and shows the message.
                    onSaved("Scheda aggiornata.")
                } else {
                    api.createCounterpart(payload(includeKind = true))
                    onSaved(if (isSupplier) "Fornitore aggiunto." else "Operatore esterno aggiunto.")
                }
            } catch (e: Exception) {
                error = e.message ?: "Salvataggio non riuscito."
            } finally {
                // Runs even after onSaved, when the form may already be closing. It re-enables the
                // buttons if the form stays open.
                busy = false
            }
        }
    }

    // With restore true the entry is brought back, and with false it is archived. Both go through
    // the same API call and then close the form through onSaved.
    fun archive(restore: Boolean) {
        // Does nothing for a new entry, which has no id yet. The buttons that call this only
        // appear for an existing entry anyway.
        val current = item ?: return
        // Ignores repeat taps while a save or archive is still running.
        if (busy) return
        busy = true
        scope.launch {
            try {
                api.archiveCounterpart(current.id, restore)
                onSaved(if (restore) "Scheda ripristinata." else "Scheda archiviata.")
            } catch (e: Exception) {
                error = e.message ?: "Operazione non riuscita."
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = top)) {
        // An existing entry shows its own name as the title. A new one shows a kind label.
        BkAppBar(
            title = item?.name ?: if (isSupplier) "Nuovo fornitore" else "Nuovo operatore esterno",
            onBack = onBack,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        )
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 18.dp)
                .padding(top = 14.dp, bottom = 24.dp + navPad),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BkField("Nome") {
                ExtTextField(
                    name, { name = it },
                    if (isSupplier) "Es. Hotel Sole, Agenzia Capri Tour" else "Es. Mare Blu Charter",
                )
            }
            BkField("Referente") {
                ExtTextField(contact, { contact = it }, "Nome del referente")
            }
            BkField("Telefono") {
                ExtTextField(phone, { phone = it }, "+39 …", keyboardType = KeyboardType.Phone)
            }
            BkField("Email") {
                ExtTextField(email, { email = it }, "facoltativa", keyboardType = KeyboardType.Email)
            }
            BkField("IBAN") { ExtTextField(iban, { iban = it }, "facoltativo") }
            BkField("Giorni di pagamento") {
                ExtTextField(days, { days = it }, "Es. 30", keyboardType = KeyboardType.Number)
            }
            BkField("Note") { ExtTextField(notes, { notes = it }, "Note interne", singleLine = false) }

            // Shows the latest validation or API error. save clears it at the start of each
            // attempt.
            error?.let {
                Text(
                    it,
                    style = TextStyle(
                        color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    ),
                )
            }

            BkPrimaryButton(
                text = "Salva",
                onClick = { save() },
                loading = busy,
                enabled = name.isNotBlank() && !busy,
                modifier = Modifier.alpha(if (name.isNotBlank()) 1f else 0.6f),
            )

            // Archived entries get an immediate restore. Active ones go through the confirmation
            // dialog, because archiving hides them from the default list.
            if (item != null) {
                if (item.archived) {
                    BkGhostButton("Ripristina", { archive(true) })
                } else {
                    BkDangerButton("Archivia", onClick = { confirmArchive = true })
                }
            }
            Spacer(Modifier.width(0.dp))
        }
    }

    // Drawn outside the form column so it floats above the page. Confirming closes the dialog
    // first and then starts the archive.
    if (confirmArchive) {
        AlertDialog(
            onDismissRequest = { confirmArchive = false },
            confirmButton = {
                TextButton(onClick = { confirmArchive = false; archive(false) }) {
                    Text("Archivia")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmArchive = false }) { Text("Annulla") }
            },
            title = { Text("Archiviare questa scheda?") },
            text = {
                Text(
                    "Resta consultabile e puoi ripristinarla quando vuoi. " +
                        "Chi la usava negli avvisi non lo perde.",
                )
            },
        )
    }
}
