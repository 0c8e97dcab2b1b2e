/*
 * Shows a boat's price list as an editable form, loads it through the api, sends edits back and
 * lets the user propose new departures and destinations. ListinoSection owns the ListinoFormState,
 * the saving flag and every network call. The private composables below only read that state and
 * send each change back through the update callback, which swaps in a changed copy so the whole
 * tree recomposes. The form appears only after the first load succeeds. A successful save or
 * proposal fetches the list again and merges it into the form the user sees.
 */
package it.selvitro.skipper.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import kotlinx.coroutines.launch

import kotlin.math.min

/**
 * Holds the form, the load error, the saving flag and the open proposal sheet. It picks one of
 * three bodies: the form once loaded, an error panel with a retry button when the first load
 * failed, or a spinner until either arrives.
 */
@Composable
fun ListinoSection(
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed by boatId, so switching boats drops the old form and load error and starts again from
    // null. isSaving and proposeTarget below have no key and carry over a boat change.
    var form by remember(boatId) { mutableStateOf<ListinoFormState?>(null) }
    var loadError by remember(boatId) { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var proposeTarget by remember { mutableStateOf<ProposeCatalogTarget?>(null) }

    // Edits a copy of the form and publishes it, so the state change is observed.
    fun update(transform: (ListinoFormState) -> Unit) {
        // When form is still null this does nothing, so edits made before the first load succeeds
        // are dropped silently.
        form?.copy()?.let {
            transform(it)
            form = it
        }
    }

    // Fetches the list and replaces the form, or reports the failure in a way that depends on
    // whether a form is already shown.
    suspend fun load() {
        try {
            val response = api.listino(boatId)
            val next = ListinoFormState(response)
            // The previous form, when there is one, is passed to the new state's keepLayout before
            // it is published. On the first load there is no previous form, so this step is
            // skipped.
            form?.let(next::keepLayout)
            form = next
            loadError = null
        } catch (error: Exception) {
            // The error panel appears only while no form has ever loaded. Once a form exists, a
            // failed reload shows a toast and keeps the old form, so the user does not lose what
            // is on screen.
            if (form == null) {
                loadError = error.message ?: "Impossibile caricare il listino."
            } else {
                onToast(BkToastData(error.message ?: "Impossibile ricaricare il listino.", BkChipTone.Danger))
            }
        }
    }

    // Sends the form's cells and then reloads. It returns early when there is no form, when
    // canSave is false, or while a save is already running, so a double tap never starts two
    // requests.
    fun save() {
        val current = form ?: return
        if (!current.canSave || isSaving) return
        isSaving = true
        // The coroutine captures current, the form as it was at the tap. Edits typed while the
        // request is in flight are not part of this save, and the reload that follows replaces
        // them.
        scope.launch {
            try {
                // priced is the count the server reports as on sale. It picks the singular or
                // plural toast text, so 1 gives the singular wording and 3 gives the plural one
                // with the number.
                val priced = api.saveListino(boatId, current.cellsToSend())
                onToast(BkToastData(
                    if (priced == 1) "Salvato: 1 prezzo in vendita."
                    else "Salvato: $priced prezzi in vendita.",
                    BkChipTone.Ok,
                ))
                // load catches its own errors, so a failed reload after a good save shows its own
                // toast and does not reach the failure toast below.
                load()
            } catch (error: Exception) {
                onToast(BkToastData(error.message ?: "Salvataggio non riuscito.", BkChipTone.Danger))
            } finally {
                // Runs on success and on failure alike, so the save button always comes back.
                isSaving = false
            }
        }
    }

    // Called after the proposal sheet reports success. It shows a toast chosen from the response,
    // then refetches the catalog and inserts the proposed item into the current form.
    fun proposed(response: ProposeResponse, name: String, target: ProposeCatalogTarget) {
        val isDeparture = target.kind == ProposeCatalogTarget.Kind.Departure
        onToast(BkToastData(
            when {
                // Any status other than "approved" counts as waiting for review. An approved reply
                // means the item already existed, and the wording then depends on whether it was a
                // departure or a destination.
                response.status != "approved" -> "Proposta inviata: la controlliamo noi e ti avvisiamo."
                isDeparture -> "Questo imbarco esiste già: l'abbiamo acceso per te."
                else -> "Questa destinazione esiste già: la trovi nell'elenco."
            },
            BkChipTone.Ok,
        ))
        scope.launch {
            // If the refetch fails, a toast is shown and the launch returns, leaving the form
            // unchanged.
            val latest = try {
                api.listino(boatId)
            } catch (error: Exception) {
                onToast(BkToastData(error.message ?: "Impossibile ricaricare il listino.", BkChipTone.Danger))
                return@launch
            }
            // The catalog is refreshed first, so that insertProposed and showDeparture act on the
            // latest departures and destinations. A proposed departure is made visible itself. A
            // proposed destination makes its originating departure visible, when the target
            // carries one.
            update { current ->
                current.updateCatalog(latest.departures, latest.destinations)
                current.insertProposed(response.id, name, isDeparture = isDeparture)
                if (isDeparture) {
                    current.showDeparture(response.id)
                } else {
                    target.from?.let { current.showDeparture(it.id) }
                }
            }
        }
    }

    // Runs on first composition and again on each boatId change, loading only when the current
    // form reports no unsaved edits.
    LaunchedEffect(boatId) {
        if (form?.hasEdits != true) {
            load()
        }
    }

    CatalogSection(
        title = "Itinerari e prezzi",
        modifier = Modifier.testTag("listino-section"),
    ) {
        val current = form
        when {
            current != null -> ListinoContent(
                state = current,
                isSaving = isSaving,
                update = ::update,
                onPropose = { proposeTarget = it },
                onSave = ::save,
            )
            // loadError is set only while form is null, so this branch cannot show together with
            // the form.
            loadError != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(BkColor.amberBg, RoundedCornerShape(13.dp))
                        .padding(11.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = loadError.orEmpty(),
                        style = TextStyle(
                            color = BkColor.amber,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // Retry runs the same load, which clears loadError on success and swaps the
                    // panel for the form.
                    BkGhostButton("Riprova", { scope.launch { load() } }, icon = Icons.Filled.Refresh)
                }
            }
            else -> Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(Modifier.size(22.dp), color = BkColor.azure)
            }
        }
    }

    // The sheet stays composed while proposeTarget is non-null. Both callbacks clear it, and on
    // success the target is cleared before proposed runs, so the sheet closes before the toast and
    // the refetch.
    proposeTarget?.let { target ->
        ProposeCatalogSheet(
            api = api,
            target = target,
            onDismiss = { proposeTarget = null },
            onDone = { response, name ->
                proposeTarget = null
                proposed(response, name, target)
            },
        )
    }
}

/**
 * Lays out the loaded form from top to bottom: departure chips, messages for rejected departures,
 * one card per visible departure, an explanatory note, a validation hint and the save button. It
 * changes nothing directly; every change goes through update or onPropose.
 */
@Composable
private fun ListinoContent(
    state: ListinoFormState,
    isSaving: Boolean,
    update: ((ListinoFormState) -> Unit) -> Unit,
    onPropose: (ProposeCatalogTarget) -> Unit,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        BkLabel("Da dove parti")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip counts as on when its id is among the visible departures. Tapping it asks the
            // form to toggle that id.
            state.departureChips.forEach { departure ->
                DepartureChip(
                    item = departure,
                    on = departure.id in state.visibleDepartures,
                    onClick = { update { it.toggleDeparture(departure.id) } },
                )
            }
            Text(
                "+ Proponi imbarco",
                modifier = Modifier
                    .testTag("listino-propose-departure")
                    .clip(CircleShape)
                    .background(BkColor.azure.copy(alpha = 0.08f), CircleShape)
                    .dashedBorder(BkColor.azure.copy(alpha = 0.45f), 99.dp)
                    .bkNoRippleClickable {
                        // A departure proposal has no originating departure, so only the kind is
                        // passed.
                        onPropose(ProposeCatalogTarget(ProposeCatalogTarget.Kind.Departure))
                    }
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // Only rejected departures that belong to this user get an explanation line. A null reason
        // ends the sentence with a period instead of ": reason".
        state.departureChips.filter { it.isRejected && it.mine }.forEach { item ->
            Text(
                text = item.name + " non approvato" + (item.rejectionReason?.let { ": $it" } ?: "."),
                style = TextStyle(
                    color = BkColor.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // Cards are built only for visible departures. With none visible, a hint tells the user to
        // turn on a port first.
        if (state.visibleDepartureItems.isNotEmpty()) {
            BkLabel("Itinerari · prezzi netti €", modifier = Modifier.padding(top = 4.dp))
            state.visibleDepartureItems.forEach { departure ->
                DepartureCard(departure, state, update, onPropose)
            }
        } else {
            Text(
                "Accendi i porti da cui parti: per ognuno scegli le destinazioni e metti il tuo netto.",
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        Text(
            "Acceso + prezzo = in vendita subito su portolano.example. Il prezzo al cliente lo calcola Portolano sul tuo netto. Imbarchi e destinazioni nuovi vanno online dopo l'approvazione.",
            style = TextStyle(
                color = BkColor.faint,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        // The hint and the dimmed, disabled button follow the same canSave flag that save checks,
        // so the visible state matches what a tap would do.
        if (!state.canSave) {
            Text(
                "Controlla i campi in rosso: una riga accesa vuole un prezzo, e il prezzo solo cifre.",
                modifier = Modifier.testTag("listino-invalid"),
                style = TextStyle(
                    color = BkColor.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        BkPrimaryButton(
            text = "Salva",
            onClick = onSave,
            loading = isSaving,
            enabled = state.canSave && !isSaving,
            modifier = Modifier
                .testTag("listino-save")
                .alpha(if (state.canSave) 1f else 0.5f),
        )
    }
}

/**
 * Draws one departure chip. Its colors, text and border come from the item's approval state and
 * from whether the user has turned it on.
 */
@Composable
private fun DepartureChip(
    item: CatalogItem,
    on: Boolean,
    onClick: () -> Unit,
) {
    // Only an approved chip that is on gets the filled "selected" look. A chip that is on but
    // pending or rejected keeps its status colors and instead gets a thicker border and a check
    // mark.
    val selected = on && item.isApproved
    val text = when {
        // Pending is tested before rejected here and in the color choices below, so an item
        // flagged both ways shows as pending.
        item.isPending -> item.name + " · in approvazione"
        item.isRejected -> item.name + " · non approvato"
        else -> item.name
    }
    val color = when {
        selected -> Color.White
        item.isPending -> SkipperColor.pendingInk
        item.isRejected -> BkColor.danger
        else -> BkColor.muted
    }
    val background = when {
        selected -> BkColor.azure2
        item.isPending -> SkipperColor.pendingBg
        item.isRejected -> BkColor.dangerBg
        else -> BkColor.card
    }
    val border = when {
        selected -> BkColor.azure2
        item.isPending -> SkipperColor.pendingLine
        else -> BkColor.line2
    }
    Row(
        modifier = Modifier
            .testTag("listino-chip-" + item.slug)
            .semantics(mergeDescendants = false) {
                // The accessibility state follows on alone, not selected, so screen readers report
                // an unapproved chip that is switched on as on.
                stateDescription = if (on) "acceso" else "spento"
            }
            .clip(CircleShape)
            .background(background, CircleShape)
            .border(
                width = if (on && !item.isApproved) 1.5.dp else 1.dp,
                color = border,
                shape = CircleShape,
            )
            .let { base ->
                if (item.isRejected) base else base.bkNoRippleClickable(onClick)
            }
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (on && !item.isApproved) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = color, modifier = Modifier.size(12.dp))
        }
        Text(
            text,
            style = TextStyle(
                color = color,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Draws one departure card with a header that counts what is on sale. The body is either a tap
 * target that expands the card or, once expanded, one price row per destination, a fixed sunset
 * row and a link to propose a destination.
 */
@Composable
private fun DepartureCard(
    departure: CatalogItem,
    state: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
    onPropose: (ProposeCatalogTarget) -> Unit,
) {
    val onSale = state.onSale(departure.id)
    val expanded = departure.id in state.expanded
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .testTag("listino-card-" + departure.slug)
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(BkColor.screen2)
                .padding(horizontal = 13.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                departure.name,
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // A pending departure shows its approval status whatever the count. Otherwise 0 gives
            // the "none on sale" text in faint color and, for example, 2 gives "2 in vendita" in
            // the ok color.
            val summary = when {
                departure.isPending -> "in approvazione" to BkColor.amber
                onSale == 0 -> "nessuno in vendita" to BkColor.faint
                else -> "$onSale in vendita" to BkColor.ok
            }
            Text(
                summary.first,
                modifier = Modifier.testTag("listino-onsale-" + departure.slug),
                style = TextStyle(
                    color = summary.second,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        if (expanded) {
            state.destinationRows.forEach { destination ->
                DestinationRow(departure, destination, state, update)
                HorizontalDivider(thickness = 1.dp, color = BkColor.line.copy(alpha = 0.08f))
            }
            // A null destination id marks the sunset row. It offers a single price label, while
            // destination rows offer two.
            PriceRow(
                key = ListinoRowKey(departure.id, null),
                title = "Tramonto / aperitivo · 2 h",
                subtitle = null,
                labels = listOf("PREZZO"),
                rowId = departure.slug + "-sunset",
                state = state,
                update = update,
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line.copy(alpha = 0.08f))
            Text(
                "+ Proponi destinazione",
                modifier = Modifier
                    .testTag("listino-propose-destination-" + departure.slug)
                    .fillMaxWidth()
                    .bkNoRippleClickable {
                        // The proposal target carries this departure, which proposed later uses to
                        // show it again after the refetch.
                        onPropose(
                            ProposeCatalogTarget(
                                ProposeCatalogTarget.Kind.Destination,
                                departure,
                            ),
                        )
                    }
                    .padding(horizontal = 13.dp, vertical = 11.dp),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        } else {
            Text(
                "Tocca per scegliere gli itinerari da ${departure.name} ›",
                modifier = Modifier
                    .testTag("listino-expand-" + departure.slug)
                    .fillMaxWidth()
                    .bkNoRippleClickable { update { it.expand(departure.id) } }
                    .padding(horizontal = 13.dp, vertical = 11.dp),
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
    }
}

/**
 * Draws one destination under a departure: either a read-only notice for a rejected destination,
 * or a price row keyed by the departure and destination ids.
 */
@Composable
private fun DestinationRow(
    departure: CatalogItem,
    destination: CatalogItem,
    state: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
) {
    // A rejected destination gets no switch or price fields, only its struck-through name and the
    // reason. The early return skips the price row.
    if (destination.isRejected) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                destination.name,
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    textDecoration = TextDecoration.LineThrough,
                ),
            )
            // With reason "too far" this reads "Non approvata: too far". With a null reason, let
            // yields null and orEmpty adds nothing.
            Text(
                "Non approvata" + destination.rejectionReason?.let { ": $it" }.orEmpty(),
                style = TextStyle(
                    color = BkColor.danger,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        return
    }

    PriceRow(
        key = ListinoRowKey(departure.id, destination.id),
        title = destination.name,
        subtitle = if (destination.isPending) "in approvazione" else null,
        labels = listOf("GIORNO", "MEZZA"),
        rowId = departure.slug + "-" + destination.slug,
        state = state,
        update = update,
    )
}

/**
 * Draws a switch, a title and one price field per duration of the row key. Each control writes
 * back through update with a key that names the row or the exact cell.
 */
@Composable
private fun PriceRow(
    key: ListinoRowKey,
    title: String,
    subtitle: String?,
    labels: List<String>,
    rowId: String,
    state: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
) {
    val isOn = state.isRowOn(key)
    Row(
        modifier = Modifier
            .testTag("listino-row-" + rowId)
            .fillMaxWidth()
            .padding(start = 7.dp, top = 9.dp, end = 13.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        ListinoSwitch(
            isOn = isOn,
            modifier = Modifier.testTag("listino-toggle-" + rowId),
            onClick = { update { it.setRow(key, !isOn) } },
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                title,
                style = TextStyle(
                    color = if (isOn) BkColor.ink else BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Medium,
                ),
                maxLines = 2,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = TextStyle(
                        color = BkColor.amber,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // zip pairs durations with labels by position and stops at the shorter list. A row
            // therefore never shows more fields than it has labels: one for the sunset row, two
            // for destinations.
            key.durations.zip(labels).forEach { (duration, label) ->
                val cellKey = ListinoCellKey(key, duration)
                ListinoNetField(
                    label = label,
                    text = state.netText(cellKey),
                    invalid = state.isFieldInvalid(cellKey),
                    onTextChange = { value -> update { it.setNetText(value, cellKey) } },
                    modifier = Modifier.testTag("listino-net-" + rowId + "-" + duration),
                )
            }
        }
    }
}

/**
 * Draws a custom animated on/off switch. The 40 by 36 outer box is the touch target and carries
 * the accessibility label and state, and the smaller track inside is what is drawn.
 */
@Composable
private fun ListinoSwitch(
    isOn: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The track is 34 wide with 2 of padding on each side, leaving 30. The knob is 16, so it can
    // travel 30 - 16 = 14, the target used when the switch is on.
    val knobOffset by animateDpAsState(
        targetValue = if (isOn) 14.dp else 0.dp,
        label = "listino-switch",
    )
    Box(
        modifier = modifier
            .size(width = 40.dp, height = 36.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = "Attiva"
                stateDescription = if (isOn) "acceso" else "spento"
            }
            .bkNoRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 34.dp, height = 20.dp)
                .clip(CircleShape)
                .background(if (isOn) BkColor.azure2 else SkipperColor.switchOff, CircleShape)
                .padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .offset(x = knobOffset)
                    .size(16.dp)
                    .shadow(1.dp, CircleShape)
                    .background(Color.White, CircleShape),
            )
        }
    }
}

/**
 * Draws a small labelled box for entering a net price with a decimal keyboard. Its border marks
 * the field as invalid, empty or filled.
 */
@Composable
private fun ListinoNetField(
    label: String,
    text: String,
    invalid: Boolean,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(9.dp)
    val valueStyle = TextStyle(
        color = BkColor.ink,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
    )
    // The border checks are ordered: invalid wins with a thick danger border, then an empty field
    // gets a dashed outline, and only a filled valid field gets the plain border.
    Column(
        modifier = modifier
            .size(width = 60.dp, height = 38.dp)
            .clip(shape)
            .background(BkColor.card, shape)
            .let { base ->
                if (invalid) {
                    base.border(1.5.dp, BkColor.danger, shape)
                } else if (text.isEmpty()) {
                    base.dashedBorder(BkColor.line2, 9.dp, width = 1.dp, dash = 3.dp, gap = 2.dp)
                } else {
                    base.border(1.dp, BkColor.line2, shape)
                }
            }
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            style = TextStyle(
                color = BkColor.faint,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            ),
        )
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = valueStyle,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Decimal,
            ),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // The dash placeholder is drawn under the inner field in the same end-aligned
                    // box. It disappears as soon as text is non-empty, so it never needs a
                    // separate hint slot.
                    if (text.isEmpty()) {
                        Text("—", style = valueStyle.copy(color = BkColor.faint))
                    }
                    innerTextField()
                }
            },
            cursorBrush = SolidColor(BkColor.azure),
        )
    }
}

/**
 * Draws a dashed rounded rectangle behind the content, used for outlines that Modifier.border
 * cannot dash.
 */
fun Modifier.dashedBorder(
    color: Color,
    radius: Dp,
    width: Dp = 1.dp,
    dash: Dp = 4.dp,
    gap: Dp = 3.dp,
): Modifier = drawBehind {
    val strokeWidth = width.toPx()
    // The corner radius is capped at half the shorter side, so a large radius gives a pill shape.
    // For example, 99.dp on a chip 60 px tall becomes 30 px.
    val cornerRadius = min(radius.toPx(), size.minDimension / 2f)
    // A stroke is centred on its path, so the rectangle is inset by half the stroke width on every
    // side to keep the dashes inside the bounds. A 2 px stroke starts at (1, 1) and is 2 px
    // narrower and shorter than the content.
    drawRoundRect(
        color = color,
        topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
        size = Size(size.width - strokeWidth, size.height - strokeWidth),
        cornerRadius = CornerRadius(cornerRadius),
        style = Stroke(
            width = strokeWidth,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), gap.toPx()), 0f),
        ),
    )
}
