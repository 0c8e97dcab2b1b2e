/*
 * Renders a service recap as a card and provides a bottom sheet for reporting a problem with one
 * of the recap's services. The card holds no state of its own. Acknowledgement progress and errors
 * come in as parameters, and the phase from SkipperRecapLogic decides which actions or status it
 * shows below the service list. Taps leave through onAck and onProblem, so the caller decides when
 * to show the sheet. The sheet owns its selection, note, sending flag and error. It sends through
 * reportRecapProblem in a coroutine and then answers through onSent, onGone or onDismiss.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperRecap
import it.selvitro.skipper.data.SkipperRecapLogic
import it.selvitro.skipper.data.SkipperRecapService
import it.selvitro.skipper.data.reportRecapProblem
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Service recap in the app: the recap card with its acknowledge / report actions, and the
 * sheet used to report a problem with one of the listed services.
 */

private val RecapShape = RoundedCornerShape(BkRadius.card)
private val ButtonShape = RoundedCornerShape(BkRadius.button)
/**
 * Used for the Problem status pill and for the deposit part of a service's money line.
 */
private val AmberText = SkipperColor.amberText // amber text: problem status, deposit

/**
 * The card. `sentLabel` is the pre-formatted send line; `sending` / `error` describe the
 * in-flight acknowledgement.
 */
@Composable
fun ServiceRecapCard(
    recap: SkipperRecap,
    sentLabel: String,
    sending: Boolean,
    error: String?,
    onAck: () -> Unit,
    onProblem: () -> Unit,
) {
    // The phase is computed once per recomposition and drives both the card's opacity and the
    // action branch below. A recap arriving with a new status therefore changes the available
    // actions on the next recomposition.
    val phase = SkipperRecapLogic.phase(recap)
    // The outer column holds the card and the sentLabel line under it. The test tag embeds
    // recap.status, so tests can find a card by its status.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("recap-card-${recap.status}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // widthIn caps the card at 520dp on wide screens, while fillMaxWidth fills narrower ones.
        // The 0.6 alpha fades Superseded recaps, border included. clip comes before background so
        // the fill is rounded, and padding comes last so content sits inside the border.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .alpha(if (phase == SkipperRecapLogic.Phase.Superseded) 0.6f else 1f)
                .clip(RecapShape)
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RecapShape)
                .padding(16.dp),
        ) {
            Text(
                text = "SelviTro",
                style = TextStyle(color = BkColor.azure, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
            // A null or blank title falls back to the fixed default heading.
            Text(
                text = recap.title?.takeIf { it.isNotBlank() } ?: "I tuoi servizi di domani",
                style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold),
            )
            // A null or blank subtitle is skipped entirely, so it leaves no empty text gap.
            recap.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.Medium),
                )
            }
            // This divider sits above the first service and each row adds one below itself. With N
            // services there are N+1 lines, and with none there is just this one.
            Line(modifier = Modifier.padding(top = 14.dp))
            for (item in recap.services) {
                ServiceRow(item)
                Line()
            }
            Column(
                modifier = Modifier.padding(top = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The error box appears in every phase, not only Pending, whenever the caller
                // passes a message.
                error?.let { ErrorBox(it, Modifier.testTag("recap-error")) }
                when (phase) {
                    // The ghost button is disabled while the acknowledgement is in flight, so the
                    // problem sheet cannot be opened mid-request.
                    SkipperRecapLogic.Phase.Pending -> {
                        // The button doubles as the retry after an error.
                        BkPrimaryButton(
                            text = if (error == null) "Ricevuto" else "Riprova: Ricevuto",
                            onClick = onAck,
                            modifier = Modifier.testTag("recap-ack"),
                            loading = sending,
                            icon = Icons.Filled.Check,
                        )
                        BkGhostButton(
                            text = "Segnalo un problema",
                            onClick = onProblem,
                            modifier = Modifier.testTag("recap-problem"),
                            enabled = !sending,
                        )
                    }
                    // statusText may return null, in which case a generic label is used. The
                    // report link appears only when canReportProblem allows it.
                    SkipperRecapLogic.Phase.Acknowledged -> {
                        StatusPill(
                            text = SkipperRecapLogic.statusText(recap) ?: "Ricevuto",
                            icon = Icons.Filled.Check,
                            color = BkColor.ok,
                            background = BkColor.okBg,
                        )
                        if (SkipperRecapLogic.canReportProblem(recap)) {
                            ProblemLink("Segnalo un problema", onProblem)
                        }
                    }
                    SkipperRecapLogic.Phase.Problem -> {
                        StatusPill(
                            text = SkipperRecapLogic.statusText(recap) ?: "Problema segnalato",
                            icon = Icons.Filled.ReportProblem,
                            color = AmberText,
                            background = BkColor.amberBg,
                        )
                        // Only the most recent problem's note is quoted, and only when it is not
                        // blank. Earlier reports are not shown.
                        recap.problems.lastOrNull()?.note?.takeIf { it.isNotBlank() }?.let { note ->
                            Text(
                                text = "«$note»",
                                style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp, fontStyle = FontStyle.Italic),
                            )
                        }
                        if (SkipperRecapLogic.canReportProblem(recap)) {
                            ProblemLink("Segnalo un altro problema", onProblem)
                        }
                    }
                    // Superseded shows only the pill: no actions, and the footnote is suppressed
                    // further down.
                    SkipperRecapLogic.Phase.Superseded -> {
                        StatusPill(
                            text = SkipperRecapLogic.statusText(recap) ?: "Sostituito da un elenco aggiornato",
                            icon = Icons.Filled.Sync,
                            color = BkColor.muted,
                            background = BkColor.card2,
                        )
                    }
                    // Closed adds nothing under the services, though a non-blank footnote still
                    // appears.
                    SkipperRecapLogic.Phase.Closed -> Unit // no interaction
                }
                // The footnote is hidden when blank and for Superseded recaps, so the replaced
                // notice stands alone.
                recap.footnote?.takeIf { it.isNotBlank() && phase != SkipperRecapLogic.Phase.Superseded }?.let {
                    Text(
                        text = it,
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // The send line sits outside the dimmed inner column, so it keeps full opacity even for
        // Superseded recaps.
        Text(
            text = sentLabel,
            style = TextStyle(color = BkColor.muted, fontSize = 11.sp),
            modifier = Modifier.padding(start = 2.dp),
        )
    }
}

@Composable
private fun Line(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a top padding adds transparent space above the line.
    // background follows height and paints only the 1dp strip.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
}

@Composable
private fun ServiceRow(s: SkipperRecapService) {
    // The time column is fixed at 50dp so titles line up across rows. A null time shows a dash.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = s.time ?: "—",
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold),
            modifier = Modifier.width(50.dp),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            s.title?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    style = TextStyle(color = BkColor.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Bold),
                )
            }
            // Every entry in lines is shown as its own muted text, in list order.
            for (text in s.lines) {
                Text(text = text, style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp))
            }
            // money returns a total and an optional deposit. When a deposit exists it is appended
            // after " · " in amber, so the total stays ink-coloured and the deposit stands out.
            // With no deposit only the total is shown.
            SkipperRecapLogic.money(s)?.let { (total, deposit) ->
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(color = BkColor.ink)) { append(total) }
                        if (deposit != null) {
                            withStyle(SpanStyle(color = AmberText)) { append(" · $deposit") }
                        }
                    },
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

@Composable
private fun ErrorBox(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its test tag applies to the whole box.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BkColor.dangerBg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The warning icon is decorative, with no content description. The 1dp top padding lines
        // it up with the first line of text.
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            tint = BkColor.danger,
            modifier = Modifier.size(16.dp).padding(top = 1.dp),
        )
        Text(text = text, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun StatusPill(text: String, icon: ImageVector, color: Color, background: Color) {
    // Every phase's pill uses the same "recap-status" tag, so tests tell phases apart by the
    // pill's text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ButtonShape)
            .background(background)
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .testTag("recap-status"),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, style = TextStyle(color = color, fontSize = 15.5.sp, fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(17.dp))
    }
}

/**
 * This link reuses the "recap-problem" tag of the Pending ghost button. The phase branches never
 * show both, so the tag stays unique on the card.
 */
@Composable
private fun ProblemLink(title: String, onClick: () -> Unit) {
    Text(
        text = title,
        style = TextStyle(color = BkColor.azure, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .bkNoRippleClickable(onClick)
            .padding(vertical = 4.dp)
            .testTag("recap-problem"),
    )
}

/**
 * The "Segnalo un problema" sheet: a recap with a single service has it preselected.
 * Send is disabled while nothing is picked, the note is blank or a report is in flight;
 * success hands back the refreshed recap, a failure that needs a reload goes to
 * `onGone`, any other failure is shown in the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServiceRecapProblemSheet(
    api: SkipperApi,
    recap: SkipperRecap,
    onSent: (SkipperRecap) -> Unit,
    onGone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Exactly one service means it starts preselected. Zero or several means nothing is picked.
    // These remember calls have no keys, so a new recap passed in while the sheet is open does not
    // reset the selection, note or error.
    val selectedId = remember { mutableStateOf(recap.services.singleOrNull()?.id) }
    val noteState = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These values are derived again on every recomposition. canSend needs a picked service, a
    // non-null result from SkipperRecapLogic.note and no request in flight.
    val sid = selectedId.value
    val note = SkipperRecapLogic.note(noteState.value)
    val canSend = sid != null && note != null && !sending.value
    // Both Annulla and the sheet's dismiss request route here. onDismiss is forwarded only when no
    // report is being sent.
    fun close() {
        if (!sending.value) onDismiss()
    }
    // The send step lives in serviceRecapProblemSheetSend; SendAction hands it these states.
    val send = SendAction(scope, selectedId, noteState, sending, api, recap, onSent, onGone, error)
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half height.
    ModalBottomSheet(
        onDismissRequest = ::close,
        sheetState = sheetState,
        containerColor = BkColor.screen,
    ) {
        // imePadding is applied before verticalScroll, so the scrollable area shrinks above the
        // keyboard. A long service list or note can still be scrolled into view.
        Column(
            modifier = Modifier
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp)
                .testTag("recap-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Segnalo un problema",
                    style = TextStyle(color = BkColor.ink, fontSize = 23.sp, fontWeight = FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "Annulla",
                    style = TextStyle(color = BkColor.azure, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.bkNoRippleClickable(::close).padding(vertical = 6.dp).testTag("recap-sheet-cancel"),
                )
            }
            Text(
                text = "Dicci quale servizio di domani e cosa succede.",
                style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
            )
            Text(
                text = "Quale servizio?",
                style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(top = 4.dp),
            )
            // Selection compares ids, so tapping a row simply replaces the previous choice. Only
            // one row is highlighted unless two services share an id.
            for (item in recap.services) {
                PickRow(item, selected = sid == item.id) { selectedId.value = item.id }
            }
            Text(
                text = "Cosa succede?",
                style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(top = 4.dp),
            )
            val shape = RoundedCornerShape(BkRadius.field)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(BkColor.fieldBg)
                    .border(1.dp, BkColor.line, shape)
                    .padding(14.dp),
            ) {
                // The placeholder sits under the text field in the Box and shows only while the
                // note is completely empty. A single space already hides it.
                if (noteState.value.isEmpty()) {
                    Text(
                        text = "Scrivi qui in breve: per esempio un guasto alla barca o lo skipper che non c'è.",
                        style = TextStyle(color = BkColor.faint, fontSize = 15.5.sp),
                    )
                }
                BasicTextField(
                    value = noteState.value,
                    onValueChange = { noteState.value = it.take(SkipperRecapLogic.NOTE_MAX) },
                    textStyle = TextStyle(color = BkColor.ink, fontSize = 15.5.sp),
                    singleLine = false,
                    maxLines = 6,
                    minLines = 3,
                    cursorBrush = SolidColor(BkColor.azure),
                    modifier = Modifier.fillMaxWidth().testTag("recap-note"),
                )
            }
            error.value?.let { ErrorBox(it, Modifier.testTag("recap-sheet-error")) }
            // The 0.45 alpha applies only when sending is blocked by a missing choice or note. For
            // example, no service picked and not sending gives 0.45. While sending, canSend is
            // false but alpha stays 1 so the loading state is clearly visible.
            BkPrimaryButton(
                text = if (error.value == null) "Invia a SelviTro" else "Riprova: invia a SelviTro",
                onClick = send,
                modifier = Modifier
                    .alpha(if (!canSend && !sending.value) 0.45f else 1f)
                    .testTag("recap-send"),
                loading = sending.value,
                enabled = canSend,
            )
        }
    }
}

/**
 * The sheet's send step, run through [SendAction]. It checks the selection, note and sending flag
 * again from current state rather than trusting canSend, and returns quietly if any check fails.
 */
internal fun serviceRecapProblemSheetSend(
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    noteState: MutableState<String>,
    sending: MutableState<Boolean>,
    api: SkipperApi,
    recap: SkipperRecap,
    onSent: (SkipperRecap) -> Unit,
    onGone: (String) -> Unit,
    error: MutableState<String?>,
) {
    val serviceId = selectedId.value ?: return
    val text = SkipperRecapLogic.note(noteState.value) ?: return
    if (sending.value) return
    scope.launch {
        sending.value = true
        try {
            val response = api.reportRecapProblem(recap.id, serviceId, text)
            // On success the caller receives the parsed recap from the response to replace the
            // one shown, or the recap it was sent from when the response carries none.
            onSent(response.parsed ?: recap)
        } catch (e: Exception) {
            // failure turns the exception into a message plus a reload flag. A reload failure
            // goes to onGone. Any other failure is stored in error, which shows the error box
            // and switches the button title to the retry wording.
            val failure = SkipperRecapLogic.failure(e)
            if (failure.reload) onGone(failure.message) else error.value = failure.message
        }
        // This runs after both success and a caught failure, so the send button re-enables
        // either way.
        sending.value = false
    }
}

@Composable
private fun PickRow(service: SkipperRecapService, selected: Boolean, onClick: () -> Unit) {
    // A selected row gets a 6% azure tint, a 1.5dp azure border and a filled check icon. An
    // unselected row gets the plain card background and a 1dp line border.
    val shape = RoundedCornerShape(BkRadius.tile)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) BkColor.azure.copy(alpha = 0.06f) else BkColor.card)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp)
            .testTag("recap-pick-${service.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = "Scelto",
                tint = BkColor.azure,
                modifier = Modifier.size(24.dp),
            )
        } else {
            // The empty circle is 20dp plus 2dp padding on each side, giving 24dp like the check
            // icon. The label column therefore does not shift when the selection changes.
            Box(
                modifier = Modifier
                    .padding(2.dp)
                    .size(20.dp)
                    .border(1.5.dp, BkColor.faint, CircleShape),
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The main label comes from pickLabel. The optional sub-line appears only when pickSub
            // is not blank.
            Text(
                text = SkipperRecapLogic.pickLabel(service),
                style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            )
            service.pickSub?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
        }
    }
}
