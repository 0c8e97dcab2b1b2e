/*
 * The client's sheet, found by phone or e-mail: totals, the next service, the history, the last
 * contacts and the private notes, with call, e-mail and WhatsApp buttons that log each contact
 * through ClientContact before opening it. clientSheetContentLoad fills the sheet's states and is
 * re-run after the notes are saved or the client is put in the book; a client not yet in the book
 * gets «In rubrica», which creates it with the sheet's contacts and notes.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAvatar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientServiceItem
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.ClientUpsertBody
import it.selvitro.skipper.data.OperatorApiFault
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.clientSheet
import it.selvitro.skipper.data.createClient
import it.selvitro.skipper.data.updateClient
import kotlinx.coroutines.launch

/**
 * Loads the sheet for [query]. A failure keeps the sheet already shown and reports it as a toast;
 * with nothing shown yet it fills [loadError] (and [migrationPending] for a book still migrating).
 */
internal suspend fun clientSheetContentLoad(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) {
    try {
        val loaded = api.clientSheet(query.phone, query.email)
        sheet.value = loaded
        notesDraft.value = loaded.client.notes.orEmpty()
        loadError.value = null
        migrationPending.value = false
    } catch (e: Exception) {
        migrationPending.value = (e as? OperatorApiFault)?.isMigrationPending == true
        val message = e.message ?: "Errore di caricamento."
        loadError.value = message
        if (sheet.value != null) toast.value = BkToastData(message, BkChipTone.Danger)
    }
}

/** Scheda cliente: numeri, prossimo servizio, storico, contatti e note private. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientSheetSheet(api: SkipperApi, query: ClientSheetQuery, onDismiss: () -> Unit) {
    val notesDraft = remember { mutableStateOf("") }
    val sheet = remember { mutableStateOf<ClientSheet?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val migrationPending = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val busy = remember { mutableStateOf(false) }
    val load = remember { ClientSheetLoadTask(api, query, notesDraft, sheet, loadError, migrationPending, toast) }
    val scope = rememberCoroutineScope()
    val openUrl = rememberOpenUrl()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    LaunchedEffect(Unit) { load() }

    // Saves the notes on the book's row, or creates the row («In rubrica») with them.
    fun saveToBook(s: ClientSheet) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                val c = s.client
                val body = ClientUpsertBody(c.name, c.phone, c.email, notesDraft.value.trim().ifEmpty { null }, locale = c.locale)
                val id = c.rubricaId
                if (id != null) api.updateClient(id, body) else api.createClient(body)
                toast.value = BkToastData(if (id != null) "Note salvate" else "Aggiunto in rubrica", BkChipTone.Ok)
                load()
            } catch (e: Exception) {
                toast.value = BkToastData(e.message ?: "Salvataggio non riuscito.", BkChipTone.Danger)
            } finally {
                busy.value = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = BkColor.screen) {
        Box {
            val s = sheet.value
            Column(
                Modifier.verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 18.dp).padding(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                when {
                    s == null && loadError.value == null -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                    s == null -> {
                        BkEmptyState(
                            icon = if (migrationPending.value) Icons.Filled.Schedule else Icons.Filled.WifiOff,
                            title = if (migrationPending.value) "Scheda in arrivo" else "Impossibile caricare la scheda",
                            message = loadError.value,
                        )
                        if (!migrationPending.value) {
                            BkGhostButton("Riprova", { scope.launch { load() } }, icon = Icons.Filled.Refresh)
                        }
                    }
                    else -> ClientSheetContent(
                        s,
                        notesDraft = notesDraft,
                        busy = busy.value,
                        onContact = { channel, url ->
                            ClientContact.log(api, s.client.phone, s.client.email, channel, s.next?.id)
                            openUrl(url)
                        },
                        onSave = { saveToBook(s) },
                    )
                }
            }
            BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun ClientSheetContent(
    s: ClientSheet,
    notesDraft: MutableState<String>,
    busy: Boolean,
    onContact: (channel: String, url: String) -> Unit,
    onSave: () -> Unit,
) {
    val c = s.client
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        BkAvatar(name = c.name, size = 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(c.name, style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Black))
            Text(
                listOfNotNull(ClientVoucherText.regularTag(s.stats.services), ClientVoucherText.localeLabel(c.locale)).joinToString(" · "),
                style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }

    // Chiama / Email / WhatsApp: only the ones with a usable contact.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ClientContact.telUri(c.phone)?.let { url ->
            BkGhostButton("Chiama", { onContact("call", url) }, Modifier.weight(1f).testTag("client-sheet-call"), icon = Icons.Filled.Call)
        }
        ClientContact.mailUri(c.email)?.let { url ->
            BkGhostButton("Email", { onContact("email", url) }, Modifier.weight(1f).testTag("client-sheet-email"), icon = Icons.Filled.Email)
        }
        ClientContact.whatsAppUrl(s.whatsappUrl, c.phone)?.let { url ->
            BkGhostButton("WhatsApp", { onContact("whatsapp", url) }, Modifier.weight(1f).testTag("client-sheet-whatsapp"), icon = Icons.Filled.Chat)
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SheetStat("Uscite", "${s.stats.services}", Modifier.weight(1f))
        SheetStat("Netto", ClientVoucherText.euro(s.stats.revenueNet), Modifier.weight(1.3f))
        SheetStat("Disdette", "${s.stats.cancellations}", Modifier.weight(1f))
        SheetStat("Voto", ClientVoucherText.ratingLabel(s.stats.rating), Modifier.weight(1f))
    }

    s.next?.let { next ->
        BkCard(Modifier.fillMaxWidth()) {
            BkLabel("Prossimo servizio")
            Text(ClientVoucherText.dayTime(next.date, next.time), style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            ServiceLines(next)
        }
    }

    if (s.history.isNotEmpty()) {
        BkCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BkLabel("Storico")
                s.history.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        val d = ClientVoucherText.historyDateParts(item.date)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(d?.day ?: "—", style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Black))
                            Text(listOfNotNull(d?.month, d?.year).joinToString(" "), style = TextStyle(color = BkColor.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                        }
                        Column(Modifier.weight(1f)) { ServiceLines(item) }
                    }
                }
            }
        }
    }

    BkCard(Modifier.fillMaxWidth()) {
        BkLabel("Ultimi contatti")
        val lines = ClientVoucherText.contactLines(s.lastContact)
        if (lines.isEmpty()) {
            Text("Nessun contatto registrato.", style = TextStyle(color = BkColor.faint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        }
        lines.forEach { line ->
            Text("${line.title} · ${line.detail}", style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        }
    }

    BkField("Note private") {
        ExtTextField(notesDraft.value, { notesDraft.value = it }, "Visibili solo a te", singleLine = false)
    }
    BkGhostButton(
        if (c.inRubrica) "Salva note" else "In rubrica",
        onSave,
        Modifier.testTag("client-sheet-save"),
        icon = if (c.inRubrica) null else Icons.Filled.PersonAdd,
        enabled = !busy,
    )
}

@Composable
private fun ServiceLines(item: ClientServiceItem) {
    Text(item.title, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
    Text(
        "${ClientVoucherText.historySubtitle(item)} · ${ClientVoucherText.historyStatus(item)}",
        style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
    )
    Text(ClientVoucherText.voucherLine(item), style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
}

@Composable
private fun SheetStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier.background(BkColor.fieldBg, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        BkLabel(label)
        Text(value, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
    }
}
