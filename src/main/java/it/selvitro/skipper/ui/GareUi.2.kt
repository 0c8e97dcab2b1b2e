/*
 * Renders one offer card from a GaraCard, turning its fields into display text through the
 * GareLogic helpers and laying them out top to bottom: an origin chip with a deadline countdown,
 * an optional title, date, people and route rows, an exclusivity line, a note, a quote row and an
 * optional net cap banner, then the two action buttons. The same skewMillis feeds both the
 * countdown pill and rememberServerNow, so both time-based parts read the same server-adjusted
 * clock. The busy flag disables both buttons at once, and the answer button also receives it as a
 * separate argument.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.GaraCard

/** Ambra leggibile. */
private val AmberText = Color(0xFF9A5B00)

/**
 * Card di un'offerta di gara, con i pulsanti per rispondere o dichiararsi
 * non disponibili.
 */
@Composable
fun GaraCardView(
    card: GaraCard,
    skewMillis: Long,
    busy: Boolean,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
) {
    BkCard(Modifier.fillMaxWidth(), 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The origin is checked once and drives both the chip tone and its icon, so they
                // always agree; any origin other than Partner gets the Ok tone and the Person
                // icon.
                val partner = GareLogic.from(card) == GareLogic.Origin.Partner
                BkChip(
                    GareLogic.originLabel(card),
                    tone = if (partner) BkChipTone.Azure else BkChipTone.Ok,
                    icon = if (partner) Icons.Filled.Business else Icons.Filled.Person,
                )
                // The weighted spacer takes the leftover width and pushes the countdown pill to
                // the trailing edge of the row.
                Spacer(Modifier.weight(1f).width(6.dp))
                GaraCountdownPill(card.responseDeadline, skewMillis)
            }
            // The title is optional: when GareLogic.title returns null no Text is emitted, and a
            // long title is cut at two lines.
            GareLogic.title(card)?.let {
                Text(it, style = TextStyle(BkColor.ink, 17.sp, FontWeight.ExtraBold), maxLines = 2)
            }
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                InfoRow(Icons.Filled.CalendarMonth, GareLogic.whenLine(card))
                // Either label may be null and listOfNotNull drops it, so the separator only sits
                // between parts that exist; with only a people label the row shows just that
                // label, and with neither it shows an empty line.
                InfoRow(
                    Icons.Filled.Group,
                    listOfNotNull(
                        GareLogic.paxLabel(card.pax),
                        GareLogic.modeLabel(card.mode),
                    ).joinToString(" · "),
                )
                // The route row is left out entirely when routeLine has nothing to show.
                GareLogic.routeLine(card)?.let { InfoRow(Icons.Filled.ArrowForward, it) }
            }
            // Riga di esclusiva, calcolata sull'ora del server.
            val now = rememberServerNow(skewMillis)
            // The exclusivity row appears only when exclusiveLine returns text for the current
            // server-adjusted time.
            GareLogic.exclusiveLine(card.exclusiveUntil, now)?.let {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Star, null, tint = BkColor.azure, modifier = Modifier.size(13.dp))
                    Text(it, style = TextStyle(BkColor.azure, 12.5.sp, FontWeight.Bold))
                }
            }
            // A null or empty note shows nothing, and the quote label depends on the card's
            // origin.
            card.note?.takeIf { it.isNotEmpty() }?.let { note ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(BkColor.fieldBg, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                ) { SkQuote(GareLogic.noteLabel(GareLogic.from(card)), note, BkColor.azure) }
            }
            // Preventivo: barche candidate in testa (nome se è una sola, numero se
            // più di una), netto di listino a destra. Senza listino lo dico,
            // così chi risponde sa che il netto lo scrive lui.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Exactly one candidate shows that boat's name, and indexing [0] is reached only
                // in that case. Any other count, including zero, shows the count, for example "3
                // barche adatte".
                val n = card.candidates.size
                Text(
                    if (n == 1) card.candidates[0].name else "$n barche adatte",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(BkColor.muted, 13.sp, FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When lowestListNet returns null, the elvis branch shows the amber hint instead,
                // so the right side of the row is never blank.
                GareLogic.lowestListNet(card)?.let { net ->
                    val label = buildString {
                        // With several candidates the figure is the lowest among them, hence the
                        // "from" wording. With three boats the text reads "listino da " followed
                        // by euro(net), and with one boat it reads "listino " followed by the
                        // amount.
                        append(if (card.candidates.size > 1) "listino da " else "listino ")
                        append(euro(net))
                    }
                    Text(
                        label,
                        style = BkType.numberStyle(size = 14.5.sp).copy(
                            color = BkColor.ink,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                } ?: Text(
                    "senza listino: scrivi tu il netto",
                    style = TextStyle(AmberText, 13.sp, FontWeight.Bold),
                )
            }
            // Tetto sul netto: prezzo ospite fisso.
            GareLogic.maxNetLine(card.maxNet)?.let {
                // The cap banner is drawn only when maxNetLine produces text for card.maxNet.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(BkColor.amber.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Lock, null, tint = AmberText, modifier = Modifier.size(13.dp))
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        style = BkType.numberStyle(size = 13.5.sp).copy(
                            color = AmberText,
                            fontWeight = FontWeight.ExtraBold,
                        ),
                    )
                    Text(
                        "prezzo ospite fisso",
                        style = TextStyle(AmberText, 12.sp, FontWeight.SemiBold),
                    )
                }
            }
            // Both buttons have weight 1f, so they split the row width equally.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Decline is enabled only while not busy, and its extra flag is fixed to false.
                GaraButton(
                    "Non disponibile",
                    BkColor.danger,
                    BkColor.danger.copy(alpha = 0.1f),
                    null,
                    !busy,
                    false,
                    Modifier.weight(1f),
                    onDecline,
                )
                // Answer follows the same enabled rule but receives busy as its extra flag, so
                // while busy it alone differs from the decline button.
                GaraButton(
                    "Rispondi",
                    Color.White,
                    BkColor.azure,
                    Icons.Filled.Send,
                    !busy,
                    busy,
                    Modifier.weight(1f),
                    onAnswer,
                )
            }
        }
    }
}
