/*
 * Draws the body of a bottom sheet for answering a gara card: a header with title, countdown and
 * trip details, a list of candidate boats, an optional price section, footnotes, a send button and
 * a decline link. It holds no state of its own. Selection, input text and the flags customPrice,
 * validCustom, overCap, listOverMax and customVal all come from the caller. Every tap goes back
 * through onSelectId, onCustomPrice, onOfferInput, onConfirm or onDecline. The caller must
 * recompute the derived flags after each callback, or the view falls out of step with what was
 * typed. GareLogic builds the labels and messages shown here.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlin.collections.listOfNotNull

/**
 * Warning colour for soft problems (no listino, listino above the cap, cap footnote), kept apart
 * from BkColor.danger, which is used for the hard overCap error and the decline link.
 */
private val AmberText = Color(0xFF9A5B00)

// Body of the offer sheet: the candidate list, the price section and the submit actions.
@Composable
private fun GaraOfferSheetModalContent(
    offer: GaraCandidate?,
    offerInput: String,
    priceChoice: Boolean,
    customPrice: Boolean,
    maxOffer: Double?,
    card: GaraCard,
    sendCost: Double?,
    validCustom: Boolean,
    onConfirm: (Boolean, Double?) -> Unit,
    customVal: Double?,
    onDecline: () -> Unit,
    nowMs: Long,
    selectedId: String?,
    onSelectId: (String) -> Unit,
    onCustomPrice: (Boolean) -> Unit,
    onOfferInput: (String) -> Unit,
    listOverMax: Boolean,
    overCap: Boolean
) {
    // The padding comes after verticalScroll, so it is part of the scrolled content rather than a
    // fixed inset around it.
    Column(
        modifier = Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title falls back to GareLogic.originLabel(card) when GareLogic.title(card)
                // returns null.
                Text(
                    GareLogic.title(card) ?: GareLogic.originLabel(card),
                    style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f)
                )
                // nowMs comes from the caller, so the pill only changes when the caller recomposes
                // with a new time; the sheet does not tick on its own.
                GaraCountdownPill(card.responseDeadline, nowMs)
            }
            Text(GareLogic.whenLine(card), style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
            // listOfNotNull drops missing parts, so " · " only appears between parts that exist;
            // with no pax label only the route shows, and with neither the line is empty.
            Text(
                listOfNotNull(GareLogic.paxLabel(card.pax), GareLogic.routeLine(card)).joinToString(" · "),
                style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            )
        }
        SectionLabel("Scegli la barca")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A row counts as selected when its inventoryId equals selectedId; a null or unmatched
            // selectedId leaves every row unselected, and two candidates sharing an id would both
            // show as selected.
            card.candidates.forEach { c ->
                val selected = c.inventoryId == selectedId
                val rowShape = RoundedCornerShape(16.dp)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(rowShape)
                        .background(BkColor.card, rowShape)
                        .border(if (selected) 2.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, rowShape)
                        .bkNoRippleClickable { onSelectId(c.inventoryId) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    GaraBoatPhoto(c.photoUrl)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                        // A candidate without listNet gets an amber notice instead of a price.
                        if (c.listNet != null) {
                            Text(
                                "Listino ${euro(c.listNet)} netti",
                                style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            )
                        } else {
                            Text(
                                "Senza listino per questa uscita",
                                style = TextStyle(color = AmberText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            )
                        }
                    }
                    // Only the selected row gets a contentDescription, so accessibility services
                    // announce the chosen boat and skip the empty radio icons.
                    Icon(
                        if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = if (selected) "Scelta" else null,
                        tint = if (selected) BkColor.azure else BkColor.line,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
        // The whole price section depends on offer alone, not on selectedId, so it stays hidden
        // while offer is null even if a row looks selected.
        if (offer != null) {
            SectionLabel("Il tuo prezzo")
            // Segmented choice between the listino and a custom price.
            if (priceChoice) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(BkColor.fieldBg)
                        .padding(4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // If the listino is above a known maxOffer, accepting it is not allowed as is:
                    // the sheet switches to custom mode and prefills the field with the cap. For
                    // example, with listNet 1200, maxOffer 1000 and listOverMax true, the field
                    // becomes GareLogic.netFieldText(1000).
                    SegOption("Accetto il mio listino", !customPrice, modifier = Modifier.weight(1f)) {
                        if (!listOverMax || maxOffer == null) {
                            onCustomPrice(false)
                        } else {
                            onCustomPrice(true)
                            onOfferInput(GareLogic.netFieldText(maxOffer))
                        }
                    }
                    // If the sheet is already in custom mode, the typed text is kept; otherwise
                    // the field is prefilled from listNet, or left empty when there is no listino.
                    SegOption("Cambia prezzo", customPrice, modifier = Modifier.weight(1f)) {
                        onCustomPrice(true)
                        onOfferInput(
                            when {
                                customPrice -> offerInput
                                offer.listNet != null -> GareLogic.netFieldText(offer.listNet)
                                else -> ""
                            }
                        )
                    }
                }
            }
            // Listino mode shows the listino net as a read-only figure and has no input field.
            if (!customPrice) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(BkColor.fieldBg)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Netto per te", modifier = Modifier.weight(1f),
                        style = TextStyle(color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                    Text(euro(offer.listNet), style = BkType.numberStyle(22.sp).copy(fontWeight = FontWeight.ExtraBold, color = BkColor.ink))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(BkColor.fieldBg)
                            .border(1.dp, BkColor.azure, RoundedCornerShape(14.dp))
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("€", style = TextStyle(color = BkColor.faint, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold))
                        ExtTextField(
                            value = offerInput,
                            onValueChange = { t -> onOfferInput(t.filter { it.isDigit() || it == ',' || it == '.' }) },
                            label = "Il tuo netto",
                            keyboardType = KeyboardType.Decimal,
                            textStyle = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        )
                    }
                    when {
                        // overCap is checked first, so the red cap error replaces the amber
                        // listino warning when both hold; both branches need a known maxOffer.
                        overCap && maxOffer != null -> Text(
                            GareLogic.capMessage(maxOffer), style = TextStyle(color = BkColor.danger, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        )
                        listOverMax && maxOffer != null -> Text(
                            GareLogic.listOverMaxText(maxOffer), style = TextStyle(color = AmberText, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        )
                        else -> Text(
                            if (offer.listNet != null)
                                "Il tuo listino è ${euro(offer.listNet)}. Scrivi quanto vuoi incassare tu."
                            else "Scrivi quanto vuoi incassare tu per questa uscita.",
                            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        )
                    }
                }
            }
        }
        // The cap footnote appears whenever maxOffer is known, even when offer is null and no
        // price section is shown.
        if (maxOffer != null) {
            Text(
                GareLogic.capFootnote(maxOffer, GareLogic.from(card)),
                style = TextStyle(color = AmberText, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            )
        }
        Text(
            GareLogic.sheetFootnote(GareLogic.from(card)),
            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        )
        // When sendCost is null, the cost suffix is left off the label.
        val label = if (sendCost == null) "Manda la proposta" else "Manda la proposta · ${euro(sendCost)}"
        // The button passes the current mode and customVal to onConfirm. It is enabled only by
        // validCustom, so in listino mode too it stays disabled unless the caller sets validCustom
        // to true.
        BkPrimaryButton(
            text = label,
            onClick = { onConfirm(customPrice, customVal) },
            modifier = Modifier.fillMaxWidth(),
            enabled = validCustom,
            icon = Icons.Filled.Send
        )
        // Declining is a plain tappable text with no ripple and no enabled state, so it stays
        // usable whatever the price inputs hold.
        Text(
            "Non sono disponibile",
            textAlign = TextAlign.Center,
            style = TextStyle(color = BkColor.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onDecline).padding(vertical = 6.dp)
        )
    }
}
