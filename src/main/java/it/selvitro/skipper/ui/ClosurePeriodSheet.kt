/*
 * Shows a modal bottom sheet for editing a closure period, backed by a ClosurePeriodStore that is
 * opened once on first composition. The sheet content reports a tapped From or To field by setting
 * dateTarget, which shows a separate date picker dialog next to the sheet. A picked day is written
 * to the store's from or to value, and clearing dateTarget closes the picker.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkToast
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.ClosureMonth
import it.selvitro.skipper.data.ClosureNotice
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closure-period module shown in a [ModalBottomSheet], with a nested date picker for its
 * From/To fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClosurePeriodSheet(
    api: SkipperApi,
    preselectedBoatId: String?,
    operatorName: String?,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()
    // Created once because remember has no keys, so later changes to api or preselectedBoatId do
    // not build a new store.
    val store =
        remember { ClosurePeriodStore(api, scope, preselectedBoatId, haptic) }
    // Which inline date field opened the picker.
    var dateTarget by remember { mutableStateOf<DateTarget?>(null) }
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Open on first composition.
    LaunchedEffect(Unit) { store.open() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        // Opaque scaffold color.
        containerColor = BkColor.screen,
    ) {
        ClosurePeriodSheetContent(store, onChanged, onDismiss, operatorName) { dateTarget = it }
    }

    // Nested date picker (own dialog) opened from an inline From/To field tap.
    val form = store.form
    // Local copies let the null checks below smart-cast the delegated state and the store's form.
    val target = dateTarget
    // The picker needs both a loaded form and a target; if form turns null, dateTarget stays set
    // and the picker returns with the form.
    if (form != null && target != null) {
        ClosureDatePickerDialog(
            target = target,
            form = form,
            onDismiss = { dateTarget = null },
            onPick = { day ->
                if (target == DateTarget.From) store.setFrom(day) else store.setTo(day)
                dateTarget = null
            },
        )
    }
}

/*
 * Renders the scrollable body of a closure-period sheet from a ClosurePeriodStore, with a footer
 * and a toast layered around it. The store decides every branch: error, form, ready, closures and
 * toast are read again on each recomposition. A date tap opens nothing here; it only passes a
 * DateTarget to the caller's onPickDate. Dismissing the toast clears store.toast
 * directly.
 */
// Lays out the sheet body: header, error box, form sections, summary, active closures, footer and toast.
@Composable
private fun ColumnScope.ClosurePeriodSheetContent(
    store: ClosurePeriodStore,
    onChanged: () -> Unit,
    onDone: () -> Unit,
    operatorName: String?,
    onPickDate: (DateTarget) -> Unit,
) {
    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            // weight(1f, fill = false) lets the scrolling column shrink to its content yet never
            // take more than the height left beside the footer, so the footer stays on screen when
            // the form is tall.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Header(operatorName)

                store.error?.let { ErrorBox(it, "closure-error") }

                store.form?.let { form ->
                    BoatSection(store, form)
                    DatesSection(store, form) { target ->
                        onPickDate(target)
                    }

                    // A validation error takes priority, because Text returns Unit and so the
                    // elvis branch is skipped. The summary card appears only when there is no
                    // error and form.range is non-null. With neither, nothing is shown here.
                    form.validationError?.let {
                        Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                    } ?: form.range?.let {
                        SummaryCard(store)
                    }

                    // Active closures are listed only inside the form branch, so they stay hidden
                    // while the loading row is showing.
                    if (store.closures.isNotEmpty()) {
                        ActiveSection(store, onChanged)
                    }
                } ?: run {
                    // No form yet: show a loading row unless an error is already displayed
                    if (store.error == null) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = BkColor.azure, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Carico…", style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))
            }

            // The footer sits outside the scrolling column, so it stays pinned below the content.
            // It appears only once store.ready is true.
            if (store.ready) {
                Footer(store, onChanged, onDone)
            }
        }

        // The toast is placed in the outer Box and drawn over the content. It is aligned to the
        // bottom centre and lifted 96 dp from the bottom edge.
        BkToast(store.toast, { store.toast = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
    }
}

/*
 * Composable building blocks for a sheet that closes a boat for a period: a header, an error
 * banner and a boat picker. The picker shows the boats held by a ClosurePeriodStore and reads the
 * current choice from a ClosureFormState. A tap goes back through store.select, so a pill only
 * shows as selected once the state passed in reflects that choice.
 */
/**
 * Stacks the breadcrumb label, the title and the explanation 6dp apart; operatorName may be null
 * and is passed straight to ClosureTexts.crumb.
 */
@Composable
private fun Header(operatorName: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BkLabel(text = ClosureTexts.crumb(operatorName))
        Text(
            text = "Chiudi un periodo",
            style =
                TextStyle(
                    color = BkColor.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                ),
        )
        Text(
            text = "Nei giorni chiusi la barca non si vende né sul sito né nelle app. Le prenotazioni già confermate restano.",
            style =
                TextStyle(
                    color = BkColor.muted,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
        )
    }
}

/**
 * Background is applied before padding, so the danger fill covers the 12dp inset; the tag lets
 * tests find this specific banner.
 */
@Composable
private fun ErrorBox(
    message: String,
    tag: String,
) {
    Text(
        text = message,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(BkColor.dangerBg, RoundedCornerShape(14.dp))
                .padding(12.dp)
                .testTag(tag),
        style =
            TextStyle(
                color = BkColor.danger,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
    )
}

@Composable
private fun BoatSection(
    store: ClosurePeriodStore,
    form: ClosureFormState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        BkLabel(text = "Barca")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each boat gets its own pill: tapping boat B calls select(Boats(listOf(B.id))), and B
            // is highlighted when form.selection equals that one-element selection.
            store.boats.forEach { boat ->
                Pill(
                    title = boat.name,
                    active = form.selection == BoatSelection.Boats(listOf(boat.id)),
                    onClick = { store.select(BoatSelection.Boats(listOf(boat.id))) },
                )
            }
            // The "all boats" choice only makes sense with more than one boat
            if (store.boats.size > 1) {
                // This pill is added only for more than one boat, so one boat shows a single pill
                // and an empty list shows none.
                Pill(
                    title = "Tutte le mie barche",
                    active = form.selection == BoatSelection.All,
                    tag = "closure-all-boats",
                    onClick = { store.select(BoatSelection.All) },
                )
            }
        }
    }
}

/*
 * Renders the date part of a closure-period form in Compose. Tapping a date field reports only
 * which end is being picked, through onPick, and the caller handles the picker. Each shortcut chip
 * passes its shortcut to the store's apply. The form is only read here, and changes come back
 * through the store or the caller.
 */
// Lays out the from and to date fields and a scrollable row of shortcut chips.
// A chip is shown as selected when its end date matches the form's end date.
@Composable
private fun DatesSection(
    store: ClosurePeriodStore,
    form: ClosureFormState,
    onPick: (DateTarget) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        BkLabel("Dal · al")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both fields use weight 1f, so they split the row width equally.
            DateField("Dal", form.from, "closure-from", Modifier.weight(1f), { onPick(DateTarget.From) })
            DateField("Al", form.to, "closure-to", Modifier.weight(1f), { onPick(DateTarget.To) })
        }
        // rememberScrollState keeps the chip row's scroll offset across recompositions.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (shortcut in store.shortcuts) {
                // Selection compares only the end date, so two shortcuts with the same to value
                // would both show as selected.
                Chip(
                    shortcut.label,
                    form.to == shortcut.to,
                    "closure-shortcut-${shortcut.key}",
                    { store.apply(shortcut) },
                )
            }
        }
    }
}

/*
 * Draws the summary card of the closure period sheet from the state held in a ClosurePeriodStore.
 * Until the store has a new day count, the card shows only a small spinner with a label. Once the
 * count is known, it shows the headline, a grid of month cells and, when the store has one, a
 * notice row. All three read the store on each recomposition, so the card follows its values as
 * they change.
 */
/**
 * Card summing up the closure period: a loading row until the new day count is
 * known, then the headline, the month grid and an optional notice.
 */
@Composable
private fun SummaryCard(store: ClosurePeriodStore) {
    // Background and border both use this one shape, so the fill and the outline follow the same
    // rounded corners.
    val shape: Shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Reading the value once into a local lets the null check smart-cast it. It also keeps
        // both branches working from the same value.
        val newDays = store.newDays
        if (newDays == null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = BkColor.azure,
                    strokeWidth = 2.dp,
                )
                Text(
                    "Controllo…",
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        } else {
            // The headline comes back as a pair. When its second part is null, only the bold count
            // is shown.
            val (daysText, daysRest) = ClosureTexts.headline(newDays)
            // One merged semantics node for the whole headline, tagged for lookup.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .semantics(mergeDescendants = true) {}
                    .testTag("closure-summary-days"),
            ) {
                Text(
                    daysText,
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
                if (daysRest != null) {
                    Text(
                        daysRest,
                        style = TextStyle(
                            color = BkColor.muted,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
            // Each month row clears its semantics, so accessibility services skip the grid and the
            // headline above remains the spoken summary.
            ClosureTexts.monthRows(store.months)
                .forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.clearAndSetSemantics { }) {
                        // Every cell takes weight 1, the same as each padding spacer. A row of 4
                        // months gets 2 spacers, so each cell gets one sixth of the width. A row
                        // longer than six gets no spacers, because repeat with a negative count
                        // runs zero times.
                        row.forEach { MonthCell(it, Modifier.weight(1f)) }
                        // Pad short rows so every cell keeps the width of a six-cell row.
                        repeat(6 - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            // The notice is copied into a local for the smart cast. It can appear only in this
            // branch, once the day count is known.
            val nt = store.notice
            if (nt != null) NoticeRow(nt)
        }
    }
}

/*
 * Draws the closure info with Compose: a notice line with a coloured dot, and a month cell whose
 * bar is partly or fully hatched to mark the closed part. Both composables read plain string
 * fields from ClosureNotice and ClosureMonth and share the private colour constants.
 */
// Colour constants and the composables that draw a closure notice row and a
// month cell of the closure period sheet.

private val ClosureWarn = Color(0xFFD9641E)
private val ClosureClosed = Color(0xFFDFE5EE)
/**
 * The stripe colour is translucent, so the ClosureClosed fill painted first still shows between
 * and under the lines.
 */
private val ClosureStripe = Color(0x240B1F3B)

@Composable
private fun NoticeRow(notice: ClosureNotice) {
    Row(
        modifier = Modifier.testTag("closure-notice"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The dot is BkColor.ok only when tone equals "ok" exactly; any other value, including an
        // empty string, gets ClosureWarn. The 5dp top padding moves it down, because the row
        // aligns children to the top.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (notice.tone == "ok") BkColor.ok else ClosureWarn)
        )
        Text(
            notice.text,
            style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        )
    }
}

@Composable
private fun MonthCell(month: ClosureMonth, modifier: Modifier) {
    // The caller's modifier sets the cell's size and weight; the bar inside always fills that
    // width.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val shape = RoundedCornerShape(6.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .clip(shape)
                .background(BkColor.fieldBg)
                .border(1.dp, BkColor.line, shape)
        ) {
            // A fill of exactly "full" covers the whole bar; any other value covers half.
            // CenterEnd keeps that half on the right.
            Canvas(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(if (month.fill == "full") 1f else 0.5f)
                    .align(Alignment.CenterEnd),
            ) {
                drawRect(color = ClosureClosed)
                // Diagonal hatching across the closed part
                var x = -size.height
                // Starting at -height makes the first 45° line begin left of the canvas, so the
                // left corner is hatched too. For example, with a height of 60px the first line
                // runs from (-60,60) to (0,0).
                while (x < size.width) {
                    drawLine(ClosureStripe, Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = 3.dp.toPx())
                    // The step is converted with the current density, so the stripe spacing stays
                    // the same in dp across screens.
                    x += 8.dp.toPx()
                }
            }
        }
        // The label is shown in upper case and kept to one line.
        Text(
            month.label.uppercase(),
            maxLines = 1,
            style = TextStyle(color = BkColor.faint, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        )
    }
}

/*
 * Draws the closures held by a ClosurePeriodStore as bordered cards, one per entry in
 * store.closures. Each card shows the item's label, the boat name joined to the days text from
 * ClosureTexts, and a "Riapri" chip. Tapping the chip passes a composition-bound coroutine scope,
 * the store, the tapped item and the caller's onChanged callback to launchReopen. The
 * store's busy flag is read during composition and sets both the chip's colour and whether it
 * takes clicks.
 */
@Composable
private fun ActiveSection(
    store: ClosurePeriodStore,
    onChanged: () -> Unit,
) {
    // The scope is bound to this composable's place in the composition, so coroutines that
    // launchReopen launches through it are cancelled if the section leaves the composition.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        BkLabel("Chiusure attive")
        // Rows follow the order of store.closures, and an empty list leaves only the "Chiusure
        // attive" label.
        store.closures.forEach { item ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(BkColor.card, RoundedCornerShape(14.dp))
                        .border(1.dp, BkColor.line, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the chip leaves free, so the chip
                // keeps its natural width and the texts wrap or shrink instead of pushing it off
                // the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        item.label,
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                    )
                    // This line is held to one line with an ellipsis, so a long boat name cuts off
                    // the end of the line instead of making the card taller.
                    Text(
                        item.boatName + " · " + ClosureTexts.daysLabel(item.days),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style =
                            TextStyle(
                                color = BkColor.muted,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                    )
                }
                // Background and border come before the click and padding modifiers, so the pill
                // covers the padded area and the whole pill is the tap target.
                val reopenModifier =
                    Modifier
                        .background(BkColor.fieldBg, RoundedCornerShape(99.dp))
                        .border(BorderStroke(1.dp, BkColor.line), RoundedCornerShape(99.dp))
                // Each chip is tagged with its item's id so tests can reach one row's chip, and
                // two items with the same id would share a tag.
                Text(
                    "Riapri",
                    style =
                        TextStyle(
                            color = if (store.busy) BkColor.faint else BkColor.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    modifier =
                        reopenModifier
                            // While the store is busy the chip is not clickable.
                            .then(
                                if (store.busy) {
                                    // A bare Modifier adds nothing, so a busy chip keeps its look
                                    // and semantics but has no click handler.
                                    Modifier
                                } else {
                                    Modifier.bkNoRippleClickable {
                                        launchReopen(scope, store, item, onChanged)
                                    }
                                },
                            )
                            .semantics {
                                // The description is built from the item, so screen readers can
                                // tell the chips apart even though each one shows the same
                                // "Riapri" text.
                                contentDescription = ClosureTexts.reopenA11y(item)
                                // The button role is set even while busy, when the chip has no
                                // click handler.
                                role = Role.Button
                            }
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                            .testTag("closure-reopen-${item.id}"),
                )
            }
        }
    }
}

/*
 * Renders the footer of the closure-period sheet and routes taps to suspend actions, which run in
 * coroutines so the click handler returns at once. The footer reads the store's form, newDays,
 * actionError, busy and canSubmit to build a divider, an optional error, the submit button and a
 * "Fine" link.
 */
// Launches the action of an item in the active section.
private fun launchReopen(
    scope: CoroutineScope,
    store: ClosurePeriodStore,
    item: ClosureItem,
    after: () -> Unit,
) {
    // launch returns immediately, and the action and its after callback run later in the caller's
    // scope, so cancelling that scope also cancels the action.
    scope.launch { closurePeriodReopen(store, item, after) }
}

@Composable
private fun Footer(
    store: ClosurePeriodStore,
    onChanged: () -> Unit,
    onDone: () -> Unit,
) {
    // This scope is cancelled when Footer leaves the composition, which also stops a submit that
    // is still running.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxWidth()
            .background(BkColor.screen)
    ) {
        // Draws a 1 dp full-width divider above the padded content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
        Column(
            Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error box appears above the button only while actionError is non-null.
            store.actionError?.let { ErrorBox(it, "closure-action-error") }
            // With no form, the label falls back to ClosureTexts.cta(null), and busy shows the
            // spinner while canSubmit controls whether a tap is accepted.
            BkPrimaryButton(
                text = store.form?.ctaLabel(store.newDays) ?: ClosureTexts.cta(null),
                onClick = { scope.launch { closurePeriodSubmit(store, onChanged) } },
                modifier = Modifier.testTag("closure-submit"),
                loading = store.busy,
                enabled = store.canSubmit,
            )
            // Because padding comes after the clickable modifier, the tap area includes the 6 dp
            // vertical padding.
            Text(
                "Fine",
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .bkNoRippleClickable(onDone)
                    .padding(vertical = 6.dp)
                    .testTag("closure-done"),
            )
        }
    }
}

/*
 * Renders three tappable, ripple-free building blocks for a closure-period sheet. Pill and Chip
 * are toggle-style buttons whose fill, border and text colour switch on the active flag, and
 * DateField shows a labelled day or a placeholder. None of them holds state: the caller passes the
 * active flag or day and receives taps through onClick, so it must recompose them with new values
 * for the look to change. Semantics mark each one as a button.
 */
// Composables that draw a selectable pill, a chip and a date field.

@Composable
private fun Pill(title: String, active: Boolean, tag: String? = null, onClick: () -> Unit) {
    // A 99dp corner radius is more than half the pill's height (18dp of vertical padding plus one
    // line of 13sp text), so both ends render as full semicircles.
    val shape = RoundedCornerShape(99.dp)
    // Padding comes after background, border and the click handler, so the coloured area and the
    // tap target both include it; the test tag is attached only when one is supplied.
    Text(
        text = title,
        modifier = Modifier
            .then(if (tag == null) Modifier else Modifier.testTag(tag))
            .background(if (active) BkColor.ink else BkColor.card, shape)
            .border(1.dp, if (active) BkColor.ink else BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .semantics {
                // Reporting selected alongside the button role lets accessibility services
                // announce the active state, which is otherwise shown only by colour.
                role = Role.Button
                selected = active
            }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        style = TextStyle(if (active) Color.White else BkColor.ink, 13.sp, FontWeight.Bold),
    )
}

/**
 * Same layout as Pill but smaller, with a required test tag, a field-coloured background and muted
 * text when inactive; maxLines keeps a long title on one line.
 */
@Composable
private fun Chip(title: String, active: Boolean, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(99.dp)
    Text(
        text = title,
        modifier = Modifier
            .testTag(tag)
            .background(if (active) BkColor.ink else BkColor.fieldBg, shape)
            .border(1.dp, if (active) BkColor.ink else BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .semantics {
                role = Role.Button
                selected = active
            }
            .padding(horizontal = 11.dp, vertical = 7.dp),
        style = TextStyle(if (active) Color.White else BkColor.muted, 12.sp, FontWeight.Bold),
        maxLines = 1,
    )
}

/**
 * Tapping anywhere in the box fires onClick, and mergeDescendants folds the label and value into
 * one button node so screen readers read them together.
 */
@Composable
private fun DateField(label: String, day: String?, tag: String, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(BkRadius.field)
    // display stays null when no day is chosen, which selects the placeholder text and the azure
    // colour below.
    val display = day?.let { ClosureDays.display(it) }
    Column(
        modifier = modifier
            .background(BkColor.fieldBg, shape)
            .border(1.dp, BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        BkLabel(label)
        Text(
            text = display ?: "Scegli",
            style = TextStyle(
                color = if (display == null) BkColor.azure else BkColor.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

/*
 * Shows a modal date picker for one end of a closure period and allows only dates that keep the
 * period valid. The From end starts at form.today. The To end starts at form.from and ends no
 * later than form.latestTo. ClosureDays turns these bounds into epoch millis for a
 * SelectableDates filter. Confirming turns the chosen millis back into a string for onPick, and
 * cancelling calls onDismiss.
 */
// ── Date picker ─────────────────────────────────────────────────────────────

@Composable
private fun ClosureDatePickerDialog(
    target: DateTarget,
    form: ClosureFormState,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Limiti selezionabili: da minDay fino a maxDay (solo per "Al").
    val minDay = if (target == DateTarget.From) form.today else form.from
    // Only the To end gets an upper bound, so for From any date on or after minDay passes.
    val maxDay = if (target == DateTarget.To) form.latestTo else null
    // If minDay cannot be converted, the lower bound drops to 0L and every date from the epoch on
    // is selectable.
    val minMillis = ClosureDays.toMillis(minDay) ?: 0L
    val maxMillis = maxDay?.let(ClosureDays::toMillis)

    val initial = when (target) {
        DateTarget.From -> form.from
        DateTarget.To -> form.to
    }
    val initialMillis = initial?.let(ClosureDays::toMillis)

    // The year list starts at minDay's year, or at the current year when parsing fails, and spans
    // three years.
    val firstYear = ClosureDays.parse(minDay)?.year ?: LocalDate.now().year
    // The initial selection is clamped to the lower bound, so a stored To earlier than From opens
    // on minMillis instead.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = maxOf(initialMillis ?: minMillis, minMillis),
        yearRange = firstYear..(firstYear + 2),
        selectableDates = object : SelectableDates {
            // Both bounds are inclusive, so minDay and maxDay themselves can be picked.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                utcTimeMillis >= minMillis &&
                    (maxMillis == null || utcTimeMillis <= maxMillis)

            // This applies the same bounds at year level so the year list hides years with no
            // selectable day.
            override fun isSelectableYear(year: Int): Boolean {
                if (year < firstYear) return false
                val maxYear = maxDay?.let { ClosureDays.parse(it)?.year }
                return maxYear == null || year <= maxYear
            }
        },
    )

    // The confirm button is enabled only while a date is selected, so onPick always receives a
    // converted value.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    pickerState.selectedDateMillis?.let { onPick(ClosureDays.fromMillis(it)) }
                },
                enabled = pickerState.selectedDateMillis != null,
                modifier = Modifier.testTag("closure-date-confirm"),
                content = ClosurePeriodSheetTexts.confirmButtonText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ClosurePeriodSheetTexts.cancelButtonText)
        },
    ) {
        DatePicker(
            state = pickerState,
            title = {
                Text(
                    if (target == DateTarget.From) "Dal" else "Al",
                    modifier = Modifier.padding(start = 24.dp, top = 16.dp),
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
                )
            },
            showModeToggle = false,
        )
    }
}

private fun setDateTarget(target: MutableState<DateTarget?>, value: DateTarget) {
    target.value = value
}
