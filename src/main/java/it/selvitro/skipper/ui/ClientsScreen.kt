/*
 * Shows the operator's client address book and the form for adding or editing a client.
 * ClientsScreen keeps all screen state in remembered variables, loads the list once through
 * api.clients(), and filters it in memory by the search text and the archived switch. Tapping a
 * card opens ClientSheetSheet, and a long press opens ClientFormSheet. The form builds a
 * ClientUpsertBody and passes it to onSubmit, which saves, reloads through load() and returns
 * either an error text or null. SkLocalePicker supplies the form's locale choice from
 * ClientVoucherText.locales.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkAvatar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.ClientUpsertBody
import it.selvitro.skipper.data.OperatorApiFault
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.clients
import it.selvitro.skipper.data.createClient
import it.selvitro.skipper.data.updateClient
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

@Composable
fun ClientsScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(dark = false)

    // A null value means no list has loaded successfully yet, and the three-way when below depends
    // on this.
    var items by remember { mutableStateOf<List<ClientRow>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Set only when the failure is an OperatorApiFault flagged isMigrationPending; it swaps the
    // error state's icon and title and hides the retry button.
    var migrationPending by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var showArchived by remember { mutableStateOf(false) }
    // A non-null value opens the form sheet, and ClientEditTarget(null) means create rather than
    // edit.
    var editTarget by remember { mutableStateOf<ClientEditTarget?>(null) }
    // A non-null value shows ClientSheetSheet for that query, and closing it sets this back to
    // null.
    var sheetQuery by remember { mutableStateOf<ClientSheetQuery?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Used by retry and by the reload after the client sheet closes, because those run from
    // callbacks and not from composition.
    val scope = rememberCoroutineScope()

    // On failure the current list is kept; a toast is shown only when a list was already loaded.
    suspend fun load() {
        // load() is the only path that refreshes items; it runs on entry, on retry, after a
        // successful save and after the client sheet closes.
        try {
            items = api.clients().clients
            loadError = null
            migrationPending = false
        } catch (e: Exception) {
            // Any exception that is not a migration fault resets the flag to false, so a later
            // plain network error shows the retry state again.
            migrationPending = (e as? OperatorApiFault)?.isMigrationPending == true
            loadError = e.message ?: "Errore di caricamento."
            // When items is still null, the error appears through the full-screen empty state
            // instead, so no toast is shown.
            if (items != null) toast = BkToastData(loadError ?: "Errore di caricamento.", BkChipTone.Danger)
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    val filtered by remember {
        // Recomputes only when search, showArchived or items change. For example, search " Ros "
        // gives q = "ros", which matches a row named "Rossi".
        derivedStateOf {
            val q = search.trim().lowercase()
            (items ?: emptyList()).filter { c ->
                if (!showArchived && c.archived) return@filter false
                if (q.isEmpty()) return@filter true
                // Fields are joined with spaces, so a query can span two of them. For example,
                // "rossi 333" matches name "Rossi" followed by a phone starting "333".
                listOfNotNull(c.name, c.phone, c.email, c.notes).joinToString(" ").lowercase().contains(q)
            }
        }
    }

    // Insets are applied by hand: the top to the column, and the bottom to the scroll content and
    // the toast.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = top)) {
            BkAppBar(title = "Clienti", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            when {
                // Spinner only before the first answer, because after a failure loadError is
                // non-null.
                items == null && loadError == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BkColor.azure) }
                // Full-screen error only while nothing has loaded; after the first success,
                // failures keep the list and show a toast.
                items == null -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BkEmptyState(
                        icon = if (migrationPending) Icons.Filled.Schedule else Icons.Filled.WifiOff,
                        title = if (migrationPending) "Rubrica in arrivo" else "Impossibile caricare",
                        message = loadError,
                    )
                    if (!migrationPending) {
                        BkGhostButton(
                            "Riprova",
                            { scope.launch { load() } },
                            modifier = Modifier.padding(horizontal = 48.dp),
                            icon = Icons.Filled.Refresh,
                        )
                    }
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 24.dp + bottom),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SearchField(search) { search = it }
                    BkGhostButton(
                        "Nuovo cliente", { editTarget = ClientEditTarget(null) },
                        modifier = Modifier.testTag("clients-add"), icon = Icons.Filled.Add,
                    )

                    // Read once so the empty check and the card loop use the same filtered list.
                    val shown = filtered
                    if (shown.isEmpty()) {
                        // An empty address book and a filter with no match get different texts. A
                        // book holding only archived clients, with the switch off, shows "Nessun
                        // risultato".
                        BkEmptyState(
                            icon = Icons.Filled.Person,
                            title = if (items!!.isEmpty()) "Nessun cliente in rubrica" else "Nessun risultato",
                            message = if (items!!.isEmpty())
                                "Aggiungi chi ti scrive spesso, o salva un cliente dalla sua scheda con «In rubrica»."
                            else "Prova con un altro nome, telefono o email.",
                        )
                    }
                    shown.forEach { c ->
                        ClientCard(
                            row = c,
                            onOpen = {
                                val q = ClientSheetQuery.of(c.phone, c.email, c.name)
                                if (q != null) sheetQuery = q else editTarget = ClientEditTarget(c)
                            },
                            onEdit = { editTarget = ClientEditTarget(c) },
                        )
                    }

                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Mostra archiviati", Modifier.weight(1f),
                            style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                        Switch(showArchived, { showArchived = it })
                    }
                    Text("Tocca un cliente per aprire la scheda, tienilo premuto per modificarlo.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                }
            }
        }
        // Drawn last in the Box so it overlays the list, lifted above the navigation bar inset.
        BkToast(toast, { toast = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottom + 18.dp))
    }

    // The form sits outside the Box and appears whenever editTarget is set, both from "Nuovo
    // cliente" and from a long press.
    editTarget?.let { target ->
        ClientFormSheet(
            row = target.row,
            onDismiss = { editTarget = null },
            onSubmit = { body ->
                try {
                    val row = target.row
                    // An existing row means update by its id, and a null row means create.
                    if (row != null) api.updateClient(row.id, body) else api.createClient(body)
                    // load() catches its own errors, so a failed reload does not turn a completed
                    // save into a form error.
                    load()
                    toast = BkToastData(if (row == null) "Cliente aggiunto" else "Cliente aggiornato", BkChipTone.Ok)
                    // Returning null tells ClientFormSheet the save worked, and the form then
                    // calls onDismiss, which clears editTarget.
                    null
                } catch (e: Exception) {
                    // Any exception from create or update becomes the message shown inside the
                    // form, which stays open.
                    e.message ?: "Salvataggio non riuscito."
                }
            },
        )
    }
    sheetQuery?.let { q ->
        ClientSheetSheet(api, q) {
            sheetQuery = null
            // The reload runs in the background after the sheet is removed, so the list reflects
            // whatever changed while it was open.
            scope.launch { load() }
        }
    }
}

@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    Row(
        Modifier.fillMaxWidth().background(BkColor.fieldBg, shape).border(1.dp, BkColor.line, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = BkColor.faint)
        // The decorationBox draws the placeholder beneath the inner field only while the value is
        // empty.
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.weight(1f).testTag("clients-search"),
            textStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold),
            singleLine = true, cursorBrush = SolidColor(BkColor.azure),
            decorationBox = { inner ->
                if (value.isEmpty()) Text("Cerca per nome, telefono o email",
                    style = TextStyle(color = BkColor.faint, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold))
                inner()
            },
        )
        // The clear icon appears only with text present and empties the search through the same
        // onChange.
        if (value.isNotEmpty()) {
            Icon(Icons.Filled.Close, "Cancella la ricerca",
                Modifier.size(16.dp).bkNoRippleClickable { onChange("") }, tint = BkColor.faint)
        }
    }
}

@Composable
private fun ClientCard(row: ClientRow, onOpen: () -> Unit, onEdit: () -> Unit) {
    // A tap calls onOpen and a long press calls onEdit; archived rows are drawn at 60% opacity.
    BkCard(
        Modifier.fillMaxWidth().alpha(if (row.archived) 0.6f else 1f)
            .combinedClickable(onClick = onOpen, onLongClick = onEdit)
            .testTag("client-${row.id}"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BkAvatar(name = row.name, size = 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(row.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                    if (row.archived) BkChip("Archiviato", tone = BkChipTone.Neutral)
                }
                val sub = listOfNotNull(row.locale?.let { ClientVoucherText.localeLabel(it) }, row.phone, row.email)
                    .filter(String::isNotEmpty).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.faint)
        }
    }
}

/**
 * The add/edit client sheet.
 * `onSubmit` returns the error to show, or null on success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClientFormSheet(row: ClientRow?, onDismiss: () -> Unit, onSubmit: suspend (ClientUpsertBody) -> String?) {
    // Fields are seeded from row once; remember has no key, so a different row passed while the
    // sheet is shown would not reset them.
    var name by remember { mutableStateOf(row?.name ?: "") }
    var phone by remember { mutableStateOf(row?.phone ?: "") }
    var email by remember { mutableStateOf(row?.email ?: "") }
    var notes by remember { mutableStateOf(row?.notes ?: "") }
    var archived by remember { mutableStateOf(row?.archived ?: false) }
    var locale by remember { mutableStateOf(row?.locale) }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet fully expanded instead of half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Requires a non-blank name and blocks a second submit while one is running.
    val canSubmit = name.isNotBlank() && !isSubmitting

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = BkColor.screen) {
        // imePadding keeps the lower fields and the save button above the keyboard while
        // scrolling.
        Column(
            Modifier.verticalScroll(rememberScrollState()).imePadding()
                .padding(horizontal = 18.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(if (row == null) "Nuovo cliente" else "Modifica cliente",
                style = TextStyle(color = BkColor.ink, fontSize = 21.sp, fontWeight = FontWeight.Black))
            BkField("Nome *") { ExtTextField(name, { name = it }, "Es. Luca Bianchi") }
            BkField("Telefono") { ExtTextField(phone, { phone = it }, "+39 …", KeyboardType.Phone) }
            BkField("Email") { ExtTextField(email, { email = it }, "facoltativa", KeyboardType.Email) }
            BkField("Note") { ExtTextField(notes, { notes = it }, "Note private", singleLine = false) }
            SkLocalePicker("Lingua del cliente", locale, { locale = it })

            // The archived switch appears only when editing, so new clients are always sent with
            // archived = false.
            if (row != null) {
                Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Archiviato", Modifier.weight(1f),
                        style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                    Switch(archived, { archived = it })
                }
            }
            errorMessage?.let {
                Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            }
            BkPrimaryButton(
                if (row == null) "Aggiungi cliente" else "Salva",
                onClick = {
                    if (!canSubmit) return@BkPrimaryButton
                    isSubmitting = true; errorMessage = null
                    fun clean(s: String) = s.trim().ifEmpty { null }
                    scope.launch {
                        val out = onSubmit(
                            ClientUpsertBody(name.trim(), clean(phone), clean(email), clean(notes),
                                row?.photoUrl, archived, locale),
                        )
                        // The flag is cleared before the result is handled. On an error text the
                        // sheet stays open and shows it; on null it dismisses.
                        isSubmitting = false
                        if (out != null) errorMessage = out else onDismiss()
                    }
                },
                loading = isSubmitting, enabled = canSubmit, icon = Icons.Filled.Check,
                modifier = Modifier.alpha(if (canSubmit || isSubmitting) 1f else 0.6f)
                    .testTag("client-form-save"),
            )
        }
    }
}
