/*
 * Shows a live countdown pill for a deadline, measured against a clock corrected by a server skew.
 * rememberServerNow keeps a skew-adjusted Instant in Compose state and rewrites it every second.
 * GaraCountdownPill reads that instant, passes it and the parsed deadline to GareLogic for the
 * countdown text and urgency, then picks the colours from the result. InfoRow draws a small icon
 * beside a muted line of text, and SkQuote a label and text beside an accent bar.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.data.MyGaraOffer
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.Instant
import kotlinx.coroutines.delay

/* ───────────────────────────── helpers temporali ───────────────────────────── */

// Arancio per il testo del conto alla rovescia.
private val AmberText = Color(0xFF9A5B00)

/**
 * Orologio del server: parte dall'istante locale corretto dallo skew e viene
 * ricalcolato ogni secondo.
 */
@Composable
fun rememberServerNow(skewMillis: Long): Instant {
    // The initial value already includes the skew, so the first frame shows server time before the
    // loop has run once.
    val now = remember { mutableStateOf(Instant.now().plusMillis(skewMillis)) }
    // Keyed on skewMillis, so a new skew cancels the old loop and starts one that writes the
    // corrected time at once. The loop stops when the composable leaves composition and its
    // coroutine is cancelled.
    LaunchedEffect(skewMillis) {
        while (true) {
            now.value = Instant.now().plusMillis(skewMillis)
            // With one-second ticks, the value shown can trail real time by up to about a second.
            delay(1_000L)
        }
    }
    // Reading value here makes the caller recompose on every tick.
    return now.value
}

/* ─────────────────────────── pillola count-down ─────────────────────────── */

@Composable
fun GaraCountdownPill(deadline: String?, skewMillis: Long) {
    val now = rememberServerNow(skewMillis)
    // The deadline is parsed again on every recomposition, so about once a second.
    val deadlineAt = GareLogic.parseInstant(deadline)
    val text = GareLogic.countdown(deadlineAt, now)
    val urgent = GareLogic.isUrgent(deadlineAt, now)

    // Urgency only matters when there is countdown text. A null text always gets the muted
    // colours, whatever isUrgent returns.
    val (textColor, bgColor) = when {
        text == null -> BkColor.muted to BkColor.fieldBg
        urgent -> BkColor.danger to BkColor.danger.copy(alpha = 0.10f)
        else -> AmberText to BkColor.amber.copy(alpha = 0.12f)
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bgColor)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(
            Icons.Filled.Timer, contentDescription = null,
            tint = textColor, modifier = Modifier.size(13.dp),
        )
        // When countdown returns null, a fixed expiry label replaces the "… per rispondere" text.
        Text(
            text = if (text == null) "Tempo garantito finito" else "$text per rispondere",
            maxLines = 1,
            style = BkType.numberStyle(12.sp).copy(color = textColor, fontWeight = FontWeight.ExtraBold),
        )
    }
}

@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    // The icon is top-aligned with a 2dp offset, so it lines up with the first line when the text
    // wraps.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Icon(
            icon, contentDescription = null,
            tint = BkColor.faint, modifier = Modifier.padding(top = 2.dp).size(13.dp),
        )
        Text(
            text,
            style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Citazione: barra in [accent] a sinistra, etichetta e testo (nota della gara, messaggi). */
@Composable
fun SkQuote(label: String, text: String, accent: Color) {
    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent, RoundedCornerShape(2.dp)))
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(label, style = TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold))
            Text(text, style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
        }
    }
}

/*
 * Renders one offer card from a GaraCard, turning its fields into display text through the
 * GareLogic helpers and laying them out top to bottom: an origin chip with a deadline countdown,
 * an optional title, date, people and route rows, an exclusivity line, a note, a quote row and an
 * optional net cap banner, then the two action buttons. The same skewMillis feeds both the
 * countdown pill and rememberServerNow, so both time-based parts read the same server-adjusted
 * clock. The busy flag disables both buttons at once, and the answer button also receives it as a
 * separate argument.
 */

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

/*
 * Shows a modal bottom sheet in which the operator reviews a gara card's selected boat, accepts
 * its listino or types a net, and then sends or declines the offer. Selection, edit mode and field
 * text are remembered per card.jobId, so showing a different card resets them. Everything else is
 * recomputed on each recomposition from that state and drawn by GaraOfferSheetModalContent.
 * GareLogic supplies the default candidate, the limit check, parsing and field formatting. The
 * send button is enabled only by the derived valid flag and hands the candidate and amount to
 * onSend.
 */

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
    // Opens straight into edit mode when a prefilled amount is given, or when the default boat's
    // list price exceeds the card's maximum.
    var editing by remember(card.jobId) { mutableStateOf(prefillNet != null || initialOverMax) }
    // Seeded from prefillNet first, then from maxNet when the default boat is over the limit,
    // else left empty. For example, with listNet 120, maxNet 100 and no prefill, the field starts
    // at netFieldText(100).
    var customText by remember(card.jobId) {
        mutableStateOf(
            (prefillNet ?: if (initialOverMax) maxNet else null)
                ?.let { GareLogic.netFieldText(it) }.orEmpty(),
        )
    }

    val selected = card.candidates.firstOrNull { it.inventoryId == selectedId }
    val hasListNet = selected?.listNet != null
    val listOverMax = selected?.listNet?.let { GareLogic.isAboveMax(it, maxNet) } == true
    // The manual field is forced open when the boat has no list price or its list price is above
    // the maximum. This means an over-limit boat can never be offered at its list price,
    // whatever editing says.
    val open = editing || !hasListNet || listOverMax
    val parsedCustom = GareLogic.parseNet(customText)
    val customOverMax = parsedCustom != null && GareLogic.isAboveMax(parsedCustom, maxNet)
    // When open, the typed text is the amount, so unparsable or empty text gives null.
    val offerNet = if (open) parsedCustom else selected?.listNet
    // Sending needs a candidate and an amount, and a typed amount must not exceed the limit. For
    // example, typing 110 with maxNet 100 gives valid false.
    val valid = selected != null && offerNet != null && (!open || !customOverMax)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BkColor.screen,
    ) {
        // Il corpo è quello della barca: candidati, listino o netto scritto, tetto e invio.
        GaraOfferSheetModalContent(
            candidate = selected,
            offerInput = customText,
            hasListNet = hasListNet,
            customPrice = open,
            maxNet = maxNet,
            card = card,
            offerNet = offerNet,
            canSend = valid,
            // The click itself still checks for null selection and amount, so onSend only ever
            // receives non-null values.
            onConfirm = { _, _ -> selected?.let { s -> offerNet?.let { net -> onSend(s, net) } } },
            customNet = parsedCustom,
            onDecline = onDecline,
            skewMillis = skewMillis,
            selectedId = selectedId,
            onSelectId = { selectedId = it },
            onCustomPrice = { editing = it },
            onOfferInput = { customText = it },
            listOverMax = listOverMax,
            overCap = customOverMax,
        )
    }
}

/*
 * Draws the body of a bottom sheet for answering a gara card: a header with title, countdown and
 * trip details, a list of candidate boats, an optional price section, footnotes, a send button and
 * a decline link. It holds no state of its own. Selection, input text and the flags customPrice,
 * canSend, overCap, listOverMax and customNet all come from the caller. Every tap goes back
 * through onSelectId, onCustomPrice, onOfferInput, onConfirm or onDecline. The caller must
 * recompute the derived flags after each callback, or the view falls out of step with what was
 * typed. GareLogic builds the labels and messages shown here.
 */

// Body of the offer sheet: the candidate list, the price section and the submit actions.
@Composable
private fun GaraOfferSheetModalContent(
    candidate: GaraCandidate?,
    offerInput: String,
    hasListNet: Boolean,
    customPrice: Boolean,
    maxNet: Double?,
    card: GaraCard,
    offerNet: Double?,
    canSend: Boolean,
    onConfirm: (Boolean, Double?) -> Unit,
    customNet: Double?,
    onDecline: () -> Unit,
    skewMillis: Long,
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
                // The pill ticks on its own, on the same server-corrected clock as the card.
                GaraCountdownPill(card.responseDeadline, skewMillis)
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
        // The whole price section depends on candidate alone, not on selectedId, so it stays hidden
        // while candidate is null even if a row looks selected.
        if (candidate != null) {
            SectionLabel("Il tuo prezzo")
            // Segmented choice between the listino and a custom price.
            if (hasListNet) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(BkColor.fieldBg)
                        .padding(4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // If the listino is above a known maxNet, accepting it is not allowed as is:
                    // the sheet switches to custom mode and prefills the field with the cap. For
                    // example, with listNet 1200, maxNet 1000 and listOverMax true, the field
                    // becomes GareLogic.netFieldText(1000).
                    SegOption("Accetto il mio listino", !customPrice, modifier = Modifier.weight(1f)) {
                        if (!listOverMax || maxNet == null) {
                            onCustomPrice(false)
                        } else {
                            onCustomPrice(true)
                            onOfferInput(GareLogic.netFieldText(maxNet))
                        }
                    }
                    // If the sheet is already in custom mode, the typed text is kept; otherwise
                    // the field is prefilled from listNet, or left empty when there is no listino.
                    SegOption("Cambia prezzo", customPrice, modifier = Modifier.weight(1f)) {
                        onCustomPrice(true)
                        onOfferInput(
                            when {
                                customPrice -> offerInput
                                candidate.listNet != null -> GareLogic.netFieldText(candidate.listNet)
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
                    Text(candidate.listNet?.let(::euro).orEmpty(), style = BkType.numberStyle(22.sp).copy(fontWeight = FontWeight.ExtraBold, color = BkColor.ink))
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
                            placeholder = "Il tuo netto",
                            keyboardType = KeyboardType.Decimal,
                            textStyle = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        )
                    }
                    when {
                        // overCap is checked first, so the red cap error replaces the amber
                        // listino warning when both hold; both branches need a known maxNet.
                        overCap && maxNet != null -> Text(
                            GareLogic.capMessage(maxNet), style = TextStyle(color = BkColor.danger, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        )
                        listOverMax && maxNet != null -> Text(
                            GareLogic.listOverMaxText(maxNet), style = TextStyle(color = AmberText, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        )
                        else -> Text(
                            if (candidate.listNet != null)
                                "Il tuo listino è ${euro(candidate.listNet)}. Scrivi quanto vuoi incassare tu."
                            else "Scrivi quanto vuoi incassare tu per questa uscita.",
                            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        )
                    }
                }
            }
        }
        // The cap footnote appears whenever maxNet is known, even when candidate is null and no
        // price section is shown.
        if (maxNet != null) {
            Text(
                GareLogic.capFootnote(maxNet, GareLogic.from(card)),
                style = TextStyle(color = AmberText, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            )
        }
        Text(
            GareLogic.sheetFootnote(GareLogic.from(card)),
            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        )
        // When offerNet is null, the cost suffix is left off the label.
        val label = if (offerNet == null) "Manda la proposta" else "Manda la proposta · ${euro(offerNet)}"
        // The button passes the current mode and customNet to onConfirm. It is enabled only by
        // canSend, so in listino mode too it stays disabled unless the caller sets canSend
        // to true.
        BkPrimaryButton(
            text = label,
            onClick = { onConfirm(customPrice, customNet) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSend,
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

/*
 * Compose pieces for the screen listing gara offers: a boat thumbnail, a segmented-switch option,
 * an uppercase section label and the row for an offer already sent. The offer row asks GareLogic
 * for the offer's origin and for a status label with a tone. It then turns that tone into a chip
 * tone and an icon. offerRowContent draws the row inside a BkCard.
 */

/** Boat photo 64×48; without a url it shows a boat icon instead. */
@Composable
private fun GaraBoatPhoto(url: String?) {
    val shape = RoundedCornerShape(10.dp)
    // Image and fallback Box share this one modifier, so both keep the same 64×48 size, rounded
    // clip and background; the clip comes before the background so the fill gets the rounded
    // corners.
    val modifier = Modifier
        .size(width = 64.dp, height = 48.dp)
        .clip(shape)
        .background(BkColor.fieldBg, shape)
    if (url != null) {
        // The boat icon serves as both the loading placeholder and the error image, so a url that
        // fails looks the same as having no url; Crop fills the whole 64×48 box and trims any
        // overflow.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = modifier,
            placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            error = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            // With no url there is no loading, so the 18dp icon is simply centered on the field
            // background.
            Icon(Icons.Filled.DirectionsBoat, null, Modifier.size(18.dp), BkColor.faint)
        }
    }
}

/** Segmented-switch option. */
@Composable
private fun SegOption(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Selected gives an Azure fill with white text, unselected a transparent fill with Muted text;
    // padding comes after the clickable, so the padded area also takes taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) BkColor.azure else Color.Transparent)
            .bkNoRippleClickable(onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            maxLines = 1,
            style = TextStyle(
                color = if (selected) Color.White else BkColor.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/**
 * Header text for a section, uppercased before display, e.g. "sent" shows as "SENT".
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = TextStyle(
            color = BkColor.faint,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp,
        ),
    )
}

/** Row of an offer already sent. */
@Composable
fun MyGaraOfferRow(offer: MyGaraOffer) {
    val origin = GareLogic.from(offer)
    // True only for the Partner origin.
    val partner = origin == GareLogic.Origin.Partner
    val (status, tone) = GareLogic.statusLabel(offer.status, origin)
    // The when is an expression with no else branch, so it must cover every Tone; adding a Tone
    // means adding its chip tone and icon here.
    val (chipTone, icon) = when (tone) {
        GareLogic.Tone.Waiting -> BkChipTone.Amber to Icons.Filled.HourglassTop
        GareLogic.Tone.Sent -> BkChipTone.Azure to Icons.Filled.Send
        GareLogic.Tone.Won -> BkChipTone.Ok to Icons.Filled.Check
        GareLogic.Tone.Lost -> BkChipTone.Muted to Icons.Filled.Close
    }
    // offerRowContent gets the mapped chip tone and icon and also the raw tone.
    BkCard(modifier = Modifier.fillMaxWidth(), corner = 14.dp) {
        offerRowContent(offer, origin, partner, status, chipTone, icon, tone)
    }
}

/*
 * Renders the body of one offer card: a title with a status chip, the net the user offered, an
 * optional maximum net for reference, and a status line for lost, withdrawn, sent or won offers.
 * MyGaraOfferRow has already mapped `offer.status` to the chip's label, tone and icon; the raw
 * tone decides the dimming of the net. `fromStructure` only switches wording between a structure
 * and a client.
 */

@Composable
private fun offerRowContent(
    offer: MyGaraOffer,
    origin: GareLogic.Origin,
    fromStructure: Boolean,
    chipLabel: String,
    chipTone: BkChipTone,
    chipIcon: ImageVector,
    tone: GareLogic.Tone,
) {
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
                    color = if (tone == GareLogic.Tone.Lost) BkColor.faint else BkColor.ink,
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

/*
 * Renders a full-width section heading in the shared design colors, with a smaller muted subtitle
 * shown only when one is given.
 */
/**
 * Section title: a bold title with an optional muted subtitle below it.
 */
@Composable
fun GareSectionTitle(title: String, subtitle: String? = null) {
    // The 2dp spacedBy gap applies only between children, so a title without subtitle gets no
    // extra space below it.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
        // Only null hides the subtitle; an empty string still adds a Text row and the 2dp gap.
        if (subtitle != null) {
            Text(subtitle, style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}
