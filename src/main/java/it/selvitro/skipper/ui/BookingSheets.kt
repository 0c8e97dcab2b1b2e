/*
 * The booking sheets. BkBookingSheet shows one booking: guest, status, the chosen service, notes
 * and the balance due on board, with "incassato a bordo" behind a confirm dialog, the chat with the
 * guest and WhatsApp. NewSeatsSheet sells seats on a shared departure. BkBookingRow is one booking
 * in a departure's list. The sheets keep their own copy of the booking and report changes through
 * their callbacks; the calls themselves live in collectBookingPayment, openChatForBooking and
 * createSeatsFromSheet.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/**
 * Branch order matters: cancelled is tested first, so a cancelled booking shows as cancelled even
 * with a paid deposit, and depositPaid makes any other status, pending included, count as
 * confirmed. An unknown status is shown as-is, and null falls back to a dash, both with a neutral
 * tone.
 */
fun bookingStatusLabel(status: String?, depositPaid: Boolean): Pair<String, BkChipTone> = when {
    // These are exact, case-sensitive string matches, so a status such as "Cancelled" or
    // "CONFIRMED" matches none of the branches above the else and is shown as-is with the neutral
    // tone.
    status == "cancelled" -> "Annullata" to BkChipTone.Danger
    status == "confirmed" || depositPaid -> "Confermata" to BkChipTone.Ok
    status == "pending" -> "In attesa" to BkChipTone.Amber
    else -> (status ?: "—") to BkChipTone.Neutral
}

/** Scheda di una prenotazione: ospite, stato, servizio scelto, note e saldo a bordo. */
@Composable
fun BkBookingSheet(
    api: SkipperApi,
    booking: DepartureBooking,
    departureTitle: String,
    onMutated: (DepartureBooking) -> Unit,
    onClose: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
) {
    // Coroutines launched here for the chat and the collection belong to this composition, so they
    // are cancelled if the sheet leaves the screen before they finish.
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()
    val openUrl = rememberOpenUrl()
    // The sheet's own copy of the booking: a collection replaces it at once, and the caller hears
    // of it through onMutated.
    val bookingState = remember(booking.id) { mutableStateOf(booking) }
    // Drives the spinner on the "Incassato a bordo" button; it is set to true just before
    // collectBookingPayment is launched, and that call receives this holder.
    val saving = remember { mutableStateOf(false) }
    // Set to true before openChatForBooking is launched and used to disable the chat button, so a
    // second tap cannot start a second request while the first is running.
    val openingChat = remember { mutableStateOf(false) }
    // One error slot shared by both actions: each clears it before launching, so a message from an
    // earlier chat attempt disappears when a collection starts, and the other way round.
    val error = remember { mutableStateOf<String?>(null) }
    // Controls the confirm dialog, which is drawn after BookingSheetFrame rather than inside the
    // sheet's column.
    var askCollect by remember { mutableStateOf(false) }
    // Reads the sheet's copy, not the parameter. Because the copy is keyed only on booking.id, a
    // caller passing an updated booking with the same id leaves b unchanged; a different id starts
    // a fresh copy.
    val b = bookingState.value
    val (statusText, statusTone) = bookingStatusLabel(b.status, b.depositPaid)

    // Everything in this lambda stacks in one scrolling column with 14dp between blocks.
    BookingSheetFrame(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            BkLabel(departureTitle)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) pushes the status chip to the right edge. With no maxLines, a long
                // guest name wraps here, whereas the list row cuts it to one line.
                Text(
                    b.guestName ?: "Ospite",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Black),
                )
                BkChip(statusText, tone = statusTone)
            }
            // Ospiti, riferimento e totale: solo i pezzi noti.
            val meta = listOfNotNull(
                if (b.guests == 1) "1 ospite" else "${b.guests} ospiti",
                b.refCode?.let { "Rif. $it" },
                b.priceTotal.takeIf { it > 0 }?.let { "Totale ${euro(it)}" },
            ).joinToString(" · ")
            // Worked example: guests 2, refCode "A1", priceTotal 150.0 gives "2 ospiti · Rif. A1 ·
            // Totale " followed by euro(150.0). With refCode null and priceTotal 0 it is just "2
            // ospiti". A guest count of 0 still prints "0 ospiti".
            Text(meta, style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
        }

        // The service card appears only when the booking carries a service. Each pair from
        // bkServiceRows becomes one row, with the label taking 40% of the width and the value 60%.
        b.service?.let { service ->
            BkCard(Modifier.fillMaxWidth()) {
                BkLabel("Servizio scelto")
                bkServiceRows(service).forEach { (label, value) ->
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(label, modifier = Modifier.weight(0.4f), style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                        Text(value, modifier = Modifier.weight(0.6f), style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }

        // When bkExtraNotes returns null, the notes card is skipped entirely.
        bkExtraNotes(b)?.let { notes ->
            BkCard(Modifier.fillMaxWidth()) {
                BkLabel("Note")
                Text(notes, modifier = Modifier.padding(top = 6.dp), style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
            }
        }

        BkCard(Modifier.fillMaxWidth()) {
            // The colour follows isCollected: ok colour once collected, ink otherwise. The text
            // comes from bkDueLine with the same two values.
            Text(
                bkDueLine(b.netDue, b.isCollected),
                modifier = Modifier.testTag("bk-due"),
                style = TextStyle(color = if (b.isCollected) BkColor.ok else BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold),
            )
            // Only a balance still to collect can be marked; the dialog asks first.
            if (!b.isCollected && (b.netDue ?: 0.0) > 0) {
                // Shows loading while saving is true. A null netDue counts as 0 in the condition
                // above, so neither a missing nor a zero or negative balance shows this button.
                BkPrimaryButton(
                    "Incassato a bordo",
                    { askCollect = true },
                    Modifier.padding(top = 10.dp).testTag("bk-collect"),
                    loading = saving.value,
                )
            }
        }

        // Holds the failure text from either openChatForBooking or collectBookingPayment,
        // whichever wrote last.
        error.value?.let {
            Text(it, modifier = Modifier.testTag("bk-error"), style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
        }

        // Both conditions must hold. Since onOpenChat defaults to null, callers that do not pass
        // it never see the chat button, whatever bkChatAvailable says.
        if (bkChatAvailable(b) && onOpenChat != null) {
            BkGhostButton(
                "Scrivi al cliente",
                {
                    // Set here in the click handler, not inside the coroutine, so enabled turns
                    // false on the very next recomposition.
                    openingChat.value = true
                    error.value = null
                    // Passes the state holders rather than their values, so openChatForBooking can
                    // read the current copy of the booking and write back openingChat and error.
                    scope.launch { openChatForBooking(api, bookingState, openingChat, error, onOpenChat) }
                },
                Modifier.testTag("bk-chat"),
                icon = Icons.AutoMirrored.Filled.Chat,
                enabled = !openingChat.value,
            )
        }
        // When whatsAppUrl returns null for this quick URL and phone pair, no WhatsApp button is
        // shown.
        ClientContact.whatsAppUrl(b.guestWaQuickUrl, b.guestPhone)?.let { url ->
            BkGhostButton(
                "WhatsApp all'ospite",
                {
                    openUrl(url)
                    // Logs the contact with channel "whatsapp" right after the URL is opened; the
                    // log call does not wait for any result from openUrl.
                    ClientContact.log(api, b.guestPhone, b.guestEmail, "whatsapp", null)
                },
                Modifier.testTag("bk-whatsapp"),
                icon = Icons.Filled.Phone,
            )
        }
    }

    // Confirming runs these steps in order: close the dialog, set saving so the button spins,
    // clear the old error, then launch collectBookingPayment. That call may replace bookingState
    // and report the change through onMutated.
    if (askCollect) {
        // Dismissing by tapping outside or by the cancel button only clears askCollect; nothing is
        // sent.
        AlertDialog(
            onDismissRequest = { askCollect = false },
            title = BookingSheetsTexts.collectDialogTitle,
            confirmButton = {
                TextButton(
                    onClick = {
                        askCollect = false
                        saving.value = true
                        error.value = null
                        scope.launch { collectBookingPayment(api, bookingState, saving, error, haptic, onMutated) }
                    },
                    modifier = Modifier.testTag("bk-collect-confirm"),
                    content = BookingSheetsTexts.collectConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { askCollect = false }, content = BookingSheetsTexts.collectCancelButtonText)
            },
            containerColor = BkColor.card,
        )
    }
}

/** Vendita di posti su una partenza condivisa: ospite, posti, contatti, prezzo, saldo e canale. */
@Composable
fun NewSeatsSheet(
    api: SkipperApi,
    detail: DepartureDetail,
    onSold: () -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()
    // Clamped so an overbooked departure never shows a negative count. For example, seatsMax 10
    // with seatsTaken 12 gives 0, not -2.
    val free = (detail.seatsMax - detail.seatsTaken).coerceAtLeast(0)
    val name = remember { mutableStateOf("") }
    // Starts at 1 even when free is 0. In that case the "+" step is disabled and the submit button
    // stays disabled, because 1 is not in 1..0.
    val guests = remember { mutableIntStateOf(1) }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // Price and balance are kept as raw text and parsed with parseEuro only where a number is
    // needed.
    var price by remember { mutableStateOf("") }
    var balance by remember { mutableStateOf("") }
    // The supplier who sold the seats; empty for a direct sale.
    val supplier = remember { mutableStateOf("") }
    // Spinner state for the submit button; it is handed to createSeatsFromSheet along with message
    // and error.
    val submitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    var suppliers by remember { mutableStateOf<List<Counterpart>>(emptyList()) }

    // The list of suppliers is optional: without it the sale is direct.
    LaunchedEffect(Unit) {
        // Any failure of the call yields an empty list, leaving only the direct option in the
        // picker. Only counterparts flagged isSupplier are kept. Runs once each time the sheet
        // enters composition.
        suppliers = runCatching { api.counterparts(includeArchived = false).counterparts }
            .getOrElse { emptyList() }
            .filter { it.isSupplier }
    }

    // A blank price takes the list price of the seats chosen.
    val priceValue = parseEuro(price) ?: detail.grossPricePerSeat?.let { it * guests.intValue }

    // Worked priceValue example: price left blank, grossPricePerSeat 40.0 and 3 seats give 120.0.
    // Any text for which parseEuro returns null falls back the same way, and with no list price
    // the result is null.
    BookingSheetFrame(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            BkLabel(detail.title)
            Text("Vendi posti", style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Black))
            // Reflects free as clamped above, so an overbooked departure reads "0 posti liberi".
            Text(
                if (free == 1) "1 posto libero" else "$free posti liberi",
                style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }

        val done = message.value
        // Once createSeatsFromSheet writes a message, the form is replaced by the summary. The
        // field states stay remembered but are no longer shown.
        if (done != null) {
            // Venduto: il riepilogo del servizio creato e la chiusura.
            BkCard(Modifier.fillMaxWidth()) {
                Text(done, modifier = Modifier.testTag("seats-done"), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
            }
            // "Fine" only closes the sheet; onSold is handed to createSeatsFromSheet instead.
            BkPrimaryButton("Fine", onClose)
        } else {
            SeatsTextField("Nome dell'ospite", name.value, { name.value = it }, "seats-name")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BkLabel("Posti", Modifier.weight(1f))
                // The two steps keep guests between 1 and free. When free is 0 or 1, both steps
                // are disabled.
                SeatsStep("−", guests.intValue > 1) { guests.intValue -= 1 }
                Text("${guests.intValue}", modifier = Modifier.testTag("seats-guests"), style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold))
                SeatsStep("+", guests.intValue < free) { guests.intValue += 1 }
            }
            SeatsTextField("Telefono", phone.value, { phone.value = it }, "seats-phone", KeyboardType.Phone)
            SeatsTextField("Email", email.value, { email.value = it }, "seats-email", KeyboardType.Email)
            // The placeholder is display only and the field stays empty. The amount actually sent
            // is priceValue, which falls back to the same list price times the seat count.
            SeatsTextField(
                "Prezzo (€)", price, { price = it }, "seats-price", KeyboardType.Decimal,
                placeholder = detail.grossPricePerSeat?.let { euro(it * guests.intValue) },
            )
            // The placeholder shows the current priceValue, but the submission passes
            // parseEuro(balance) on the raw text, not this suggestion.
            SeatsTextField(
                "Da incassare a bordo (€)", balance, { balance = it }, "seats-balance", KeyboardType.Decimal,
                placeholder = priceValue?.let { euro(it) },
            )
            // The shown label falls back to the direct text whenever supplier.value matches no
            // loaded supplier, such as before the list arrives.
            BkPickerField(
                "Chi vende",
                suppliers.firstOrNull { it.id == supplier.value }?.name ?: "Diretto (vendo io)",
                listOf(BkPickerOption("Diretto (vendo io)", supplier.value.isEmpty()) { supplier.value = "" }) +
                    suppliers.map { s -> BkPickerOption(s.name, s.id == supplier.value) { supplier.value = s.id } },
            )
            // The only multi-line field in the form.
            SeatsTextField("Note", notes.value, { notes.value = it }, "seats-notes", singleLine = false)

            error.value?.let {
                Text(it, modifier = Modifier.testTag("seats-error"), style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            }
            // Enabled only with a non-blank name and a seat count inside 1..free. The label
            // pluralises, giving for example "Vendi 3 posti".
            BkPrimaryButton(
                if (guests.intValue == 1) "Vendi 1 posto" else "Vendi ${guests.intValue} posti",
                {
                    submitting.value = true
                    error.value = null
                    scope.launch {
                        // priceValue and parseEuro(balance) are taken at click time, while the
                        // text fields go in as state holders. createSeatsFromSheet then also owns
                        // resetting submitting and filling message or error.
                        createSeatsFromSheet(
                            api, detail, name, guests, phone, email, notes,
                            priceValue, parseEuro(balance), supplier,
                            submitting, message, error, haptic, onSold,
                        )
                    }
                },
                Modifier.testTag("seats-submit"),
                loading = submitting.value,
                enabled = name.value.isNotBlank() && guests.intValue in 1..free,
            )
        }
    }
}

/** Una prenotazione nella lista della partenza: colore del gruppo, ospite, posti e stato. */
@Composable
fun BkBookingRow(api: SkipperApi, booking: DepartureBooking, color: Color, onClick: () -> Unit) {
    val openUrl = rememberOpenUrl()
    val (statusText, statusTone) = bookingStatusLabel(booking.status, booking.depositPaid)
    // A null URL hides the WhatsApp icon for this row.
    val whatsAppUrl = ClientContact.whatsAppUrl(booking.guestWaQuickUrl, booking.guestPhone)
    // Clickable comes before padding, so the 6dp vertical padding is inside the tap area. The test
    // tag carries the booking id, so rows stay distinct in tests.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .bkNoRippleClickable(onClick)
            .testTag("bk-row-${booking.id}")
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The group colour comes entirely from the caller.
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                booking.guestName ?: "Ospite",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
            )
            // Worked example: 1 guest gives "1 posto · " followed by bkDueLine's text.
            // listOfNotNull drops the due part if it is null.
            Text(
                listOfNotNull(
                    if (booking.guests == 1) "1 posto" else "${booking.guests} posti",
                    bkDueLine(booking.netDue, booking.isCollected),
                ).joinToString(" · "),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        BkChip(statusText, tone = statusTone)
        if (whatsAppUrl != null) {
            // A 36dp clickable box padded by 8dp leaves a 20dp glyph inside a larger touch target.
            // It opens WhatsApp and logs the contact just as the sheet's button does.
            Icon(
                Icons.AutoMirrored.Filled.Chat,
                contentDescription = "WhatsApp all'ospite",
                tint = BkColor.ok,
                modifier = Modifier
                    .size(36.dp)
                    .bkNoRippleClickable {
                        openUrl(whatsAppUrl)
                        ClientContact.log(api, booking.guestPhone, booking.guestEmail, "whatsapp", null)
                    }
                    .padding(8.dp),
            )
        }
        // Decorative chevron, so contentDescription is null and screen readers skip it.
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = BkColor.faint, modifier = Modifier.size(18.dp))
    }
}

/** Il foglio delle due schede: aperto per intero, con una colonna che scorre. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BookingSheetFrame(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // With skipPartiallyExpanded the sheet opens fully, with no half-height stop. A drag or scrim
    // dismissal calls onClose.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BkColor.screen,
    ) {
        // verticalScroll is applied before the padding, so the padding scrolls along with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/** Campo di testo del modulo posti, nel riquadro di [BkField]. */
@Composable
private fun SeatsTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String? = null,
    singleLine: Boolean = true,
) {
    // The placeholder is drawn only while value is empty, so it disappears as soon as the user
    // types.
    BkField(label) {
        val style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (value.isEmpty() && placeholder != null) {
            Text(placeholder, style = style.copy(color = BkColor.faint))
        }
        // This is an unstyled field. The test tag lets tests find each input by the tag passed
        // from NewSeatsSheet.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().testTag(tag),
            textStyle = style,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = singleLine,
            cursorBrush = SolidColor(BkColor.azure),
        )
    }
}

/** Bottone rotondo del contatore dei posti. */
@Composable
private fun SeatsStep(text: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, no click modifier is attached at all, so taps are ignored, and the background
    // switches to card2.
    Box(
        Modifier
            .size(38.dp)
            .background(if (enabled) BkColor.ghostBg else BkColor.card2, CircleShape)
            .then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph colour also marks the state: azure2 when enabled, faint when disabled.
        Text(text, style = TextStyle(color = if (enabled) BkColor.azure2 else BkColor.faint, fontSize = 18.sp, fontWeight = FontWeight.Bold))
    }
}
