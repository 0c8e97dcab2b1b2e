/*
 * Renders one offer as a card: a title with a status chip, the net the user offered, an optional
 * maximum net for reference, and a status line for lost, withdrawn, sent or won offers. The raw
 * `offer.status` string decides the chip first, then `origin`, and otherwise the view from
 * `GareLogic.offerStatusView`. That view's label and tone are reused for the chip, the dimming of
 * the net and the fallback chip. `fromStructure` only switches wording between a structure and a
 * client.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.MyGaraOffer

@Composable
private fun MyGaraOfferRow(
    offer: MyGaraOffer,
    origin: GareLogic.Origin,
    fromStructure: Boolean,
    selecting: Boolean,
    busy: Boolean,
    onOpen: (MyGaraOffer) -> Unit,
    onSelectAll: (MyGaraOffer) -> Unit,
    onSplit: (MyGaraOffer) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once for the whole card: its label feeds the lost, won and fallback chips, and its
    // tone decides whether the offered net is dimmed.
    val status = GareLogic.offerStatusView(offer.status)
    // Etichetta, tono e icona del chip di stato dell'offerta.
    val chipTone: BkChipTone
    val chipIcon: ImageVector
    val chipLabel: String
    // Branch order matters: the final statuses are checked before origin. For example, a withdrawn
    // offer whose origin is NUOVA shows "Inadatta", not "Nuova". Origin only picks the chip when
    // the status is none of withdrawn, lost or won.
    when {
        offer.status == "withdrawn" -> {
            // Withdrawn uses a fixed label instead of the mapped `status.label`, unlike lost and
            // won.
            chipTone = BkChipTone.Neutral; chipIcon = Icons.Outlined.Close; chipLabel = "Inadatta"
        }
        offer.status == "lost" -> {
            chipTone = BkChipTone.Danger; chipIcon = Icons.Outlined.Close; chipLabel = status.label
        }
        offer.status == "won" -> {
            chipTone = BkChipTone.Ok; chipIcon = Icons.Filled.TaskAlt; chipLabel = status.label
        }
        origin == GareLogic.Origin.NUOVA -> {
            chipTone = BkChipTone.Danger; chipIcon = Icons.Filled.Info; chipLabel = "Nuova"
        }
        origin == GareLogic.Origin.IN_VALUTAZIONE -> {
            chipTone = BkChipTone.Azure; chipIcon = Icons.Outlined.Search; chipLabel = "In valuta."
        }
        else -> {
            // Altri stati: etichetta del ciclo di vita gia' mappata.
            val view = BkChipTone.fromStatus(status.tone)
            // The fallback takes both tone and icon from `BkChipTone.fromStatus`, so the chip
            // stays consistent with the mapped lifecycle tone.
            chipTone = view.tone; chipIcon = view.icon; chipLabel = status.label
        }
    }
    BkCard(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    text = offer.summary ?: if (fromStructure) "Gara da struttura" else "Gara da cliente",
                    style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                    modifier = Modifier.weight(1f),
                )
                BkChip(text = chipLabel, tone = chipTone, icon = chipIcon)
            }
            // Netto offerto: sbiadito se la gara e' persa.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Il tuo netto",
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.weight(1f))
                Text(
                    euro(offer.net),
                    style = BkType.numberStyle(size = 15.sp).copy(
                        color = if (status.tone == GareLogic.Tone.Lost) BkColor.faint else BkColor.ink,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // Quando il netto massimo della gara e' noto lo mostriamo
            // come riferimento.
            offer.maxNet?.takeIf { it > 0 }?.let { cap ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Netto massimo della gara",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                        modifier = Modifier.weight(1f))
                    Text(
                        euro(cap),
                        style = BkType.numberStyle(size = 13.sp).copy(
                            color = BkColor.faint, fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }
            // Riga di stato: motivo della perdita o avanzamento della gara.
            when {
                offer.status == "lost" || offer.status == "withdrawn" -> {
                    // Withdrawn shares the loss path. The reason text depends on both `lossReason`
                    // and `origin`, and nothing is drawn when it comes back null.
                    val text = GareLogic.lossReasonText(offer.lossReason, origin)
                    if (text != null) Text(text,
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                }
                offer.status == "sent_to_guest" -> {
                    // The 30-minute reservation wording differs only in who sent the offer to the
                    // guest, which `fromStructure` decides.
                    val txt = if (fromStructure) "La struttura l'ha mandata all'ospite: è riservata per 30 minuti finché paga l'acconto."
                              else "Il cliente l'ha scelta: è riservata per 30 minuti finché paga l'acconto."
                    Text(txt,
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                }
                offer.status == "won" -> {
                    val txt = if (fromStructure) "L'ospite ha pagato l'acconto: la trovi nel Calendario."
                              else "Il cliente ha pagato l'acconto: la trovi nel Calendario."
                    // The won line uses the `ok` colour, while the other status lines stay muted.
                    Text(txt,
                        style = TextStyle(color = BkColor.ok, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                }
            }
        }
    }
}
