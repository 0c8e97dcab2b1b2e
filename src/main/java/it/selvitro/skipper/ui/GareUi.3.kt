/*
 * Shows a modal bottom sheet in which the operator reviews a gara card's selected device, accepts
 * its list price or types a total amount, and then sends or declines the offer. Selection, edit
 * mode and field text are remembered per card.jobId, so showing a different card resets them.
 * Everything else is recomputed on each recomposition from that state. GareLogic supplies the
 * default candidate, the limit check, parsing, field formatting and the agency/user split, which
 * Breakdown and breakdownLabel turn into text. The Invia button is enabled only by the derived
 * valid flag and hands the candidate and amount to onSend.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkText
import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/**
 * Pill-shaped action button. It dims to 55% opacity when disabled, but a loading button stays
 * fully opaque.
 */
@Composable
private fun GaraButton(
    title: String,
    titleColor: Color,
    background: Color,
    leadingIcon: ImageVector?,
    enabled: Boolean,
    loading: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(BkRadius.buttonSmall)
    Row(
        modifier = modifier
            .alpha(if (enabled || loading) 1f else 0.55f)
            .clip(shape)
            .background(background, shape)
            .then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier)
            .padding(vertical = 12.dp, horizontal = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the spinner replaces both the icon and the title.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(15.dp),
                color = titleColor,
                strokeWidth = 2.dp,
            )
        } else {
            leadingIcon?.let {
                Icon(it, null, Modifier.size(14.dp), tint = titleColor)
                Spacer(Modifier.size(6.dp))
            }
            Text(
                title,
                maxLines = 1,
                style = TextStyle(color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

/** Bottom sheet dell'offerta gara: Invia/Rifiuta senza uscire dalla schermata. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GaraOfferSheet(
    card: GaraCard,
    skewMillis: Long,
    onDismiss: () -> Unit,
    onSend: (GaraCandidate, Double) -> Unit,
    onDecline: () -> Unit,
    prefillNet: Double? = null, // preimposta l'importo e apre in modifica
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts from GareLogic.defaultCandidate, which may be null and leave nothing selected. Keying
    // on jobId discards the choice when a new card arrives.
    var selectedId by remember(card.jobId) { mutableStateOf(GareLogic.defaultCandidate(card)?.inventoryId) }
    val maxNet = card.maxNet
    // This lookup matters only inside the remember initializers below, which run once per jobId.
    // Later recompositions read the current selection from selected instead.
    val initialSelected = card.candidates.firstOrNull { it.inventoryId == selectedId }
    val initialOverMax = initialSelected?.listNet != null &&
        GareLogic.isAboveMax(initialSelected.listNet, maxNet)
    // Opens straight into edit mode when a prefilled amount is given, or when the default device's
    // list price exceeds the card's maximum.
    var editing by remember(card.jobId) { mutableStateOf(prefillNet != null || initialOverMax) }
    // Seeded from prefillNet first, then from maxNet when the default device is over the limit,
    // else left empty. For example, with listNet 120, maxNet 100 and no prefill, the field starts
    // at netFieldText(100).
    var customText by remember(card.jobId) {
        mutableStateOf(
            (prefillNet ?: if (initialOverMax) maxNet else null)
                ?.let { GareLogic.netFieldText(it) }.orEmpty(),
        )
    }

    val selected = card.candidates.firstOrNull { it.inventoryId == selectedId }
    val customPrices = selected?.listNet != null
    val deviceOverMax = selected?.listNet?.let { GareLogic.isAboveMax(it, maxNet) } == true
    // The manual field is forced open when the device has no list price or its list price is above
    // the maximum. This means an over-limit device can never be offered at its list price,
    // whatever editing says.
    val open = editing || !customPrices || deviceOverMax
    val parsedCustom = GareLogic.parseNet(customText)
    val deviceOverCustomMax = parsedCustom != null && GareLogic.isAboveMax(parsedCustom, maxNet)
    // When open, the typed text is the amount, so unparsable or empty text gives null.
    val offerNet = if (open) parsedCustom else selected?.listNet
    // Sending needs a candidate and an amount, and a typed amount must not exceed the limit. For
    // example, typing 110 with maxNet 100 gives valid false.
    val valid = selected != null && offerNet != null && (!open || !deviceOverCustomMax)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BkColor.screen,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Restituzione ${card.dateRange}", style = BkText.headline)

            // The amount block appears only while a candidate is selected. Clearing the selection
            // hides it and also disables Invia.
            selected?.let { s ->
                // Importo: dal listino automatico, oppure inserito a mano.
                val baseTotal = if (open) parsedCustom else s.listNet
                // Recomputed on every keystroke while typing, so the split below updates live. It
                // stays null when there is no amount or totalBreakdown returns null.
                val breakdown = baseTotal?.let { GareLogic.totalBreakdown(card, it, skewMillis) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BkRadius.rowIcon))
                        .background(Color(0xFFF1F5F9))
                        .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.rowIcon))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(s.name, style = GaraText.rPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // Sets selectedId to null, which removes this whole block and disables
                        // sending.
                        Text("▾", color = BkColor.azure, style = BkText.body, modifier = Modifier.bkNoRippleClickable { selectedId = null })
                    }
                    if (s.inventoryNo != null) Text(s.inventoryNo, style = GaraText.rSecondary, fontFamily = FontFamily.Monospace)

                    if (open) {
                        // Inserimento manuale dell'importo: l'operatore scrive l'importo
                        // totale e sotto compare in tempo reale la scomposizione
                        // agenzia/utente. Con un dispositivo fuori prezzo resta visibile
                        // anche il prezzo nominale del listino.
                        if (deviceOverMax && s.listNet != null) {
                            Text(
                                text = "Prezzo consigliato: ${s.listNet.euro()}",
                                style = GaraText.rTertiary,
                            )
                        }
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Keeps the raw text. Parsing and limit checking happen at the top of
                            // the composable on each recomposition.
                            OutlinedTextField(
                                value = customText,
                                onValueChange = { customText = it },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                label = { Text("Importo totale", style = GaraText.rSecondary) },
                                leadingIcon = { Text("€", color = BkColor.muted) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                isError = deviceOverCustomMax,
                                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BkColor.azure),
                            )
                            // Clearing editing closes the field only when the device has a list
                            // price within the limit. Otherwise open stays true and the field
                            // remains.
                            TextButton(onClick = { editing = false }) { Text("Fatto", style = BkText.eyebrow, color = BkColor.ok) }
                        }
                        // The warning needs a known maxNet to print the allowed maximum.
                        if (deviceOverCustomMax && maxNet != null) {
                            Text(
                                text = "Prezzo oltre il limite: massimo consentito ${maxNet.euro()}",
                                style = GaraText.rTertiary,
                                color = BkColor.danger,
                            )
                        }
                        if (breakdown != null) {
                            Text(
                                text = breakdown.breakdownLabel(),
                                style = GaraText.rSecondary,
                            )
                        }
                    } else if (s.listNet != null) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                            Breakdown(card, s.listNet, skewMillis, modifier = Modifier.weight(1f))
                            // Copies the list price into the field so editing starts from the
                            // current amount rather than an empty field.
                            TextButton(onClick = { editing = true; customText = GareLogic.netFieldText(s.listNet) }) {
                                Text("Modifica", style = BkText.eyebrow, color = BkColor.azure)
                            }
                        }
                    }
                }
                Text(
                    "Bonus “Il tuo guadagno” se il dispositivo conclude questa prenotazione.",
                    style = GaraText.rTertiary,
                    fontStyle = FontStyle.Italic,
                )
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Declining is always enabled and never shows a spinner.
                GaraButton("Rifiuta", BkColor.danger, BkColor.dangerBg, Icons.Filled.Close, true, false, Modifier.weight(1f), onDecline)
                // The click itself still checks for null selection and amount, so onSend only ever
                // receives non-null values.
                GaraButton("Invia", Color.White, BkColor.ok, Icons.Filled.Check, valid, false, Modifier.weight(1f)) {
                    selected?.let { s -> offerNet?.let { net -> onSend(s, net) } }
                }
            }
        }
    }
}

/**
 * Builds the sentence for the read-only view from GareLogic.totalBreakdown. When that returns
 * null, it falls back to the generic phrase "la tua quota potenziale".
 */
@Composable
private fun Breakdown(card: GaraCard, net: Double, skewMillis: Long, modifier: Modifier) {
    val b = GareLogic.totalBreakdown(card, net, skewMillis)
    val what = b?.breakdownLabel() ?: "la tua quota potenziale"
    Text(
        text = "Lascia “$what” a ${card.customerFirstName}",
        style = GaraText.rSecondary,
        modifier = modifier,
    )
}

/** Etichetta della scomposizione dell'importo ("69 € + 28 € = 97 €"). */
private fun TotalBreakdown.breakdownLabel(): String =
    "${agencyPart.euro()} + ${userPart.euro()} = ${totalPrice.euro()}"

/**
 * Formats a nullable amount in whole euros: 97.6 becomes "98 €" and 28.4 becomes "28 €", while
 * null shows a dash. The digits follow the default locale.
 */
private fun Double?.euro() = this?.let { "%.0f €".format(it) } ?: "—"
