/*
 * Shows a modal bottom sheet for editing a closure period, backed by a ClosurePeriodStore that is
 * opened once on first composition. The sheet content reports a tapped From or To field by setting
 * dateTarget, which shows a separate date picker dialog next to the sheet. A picked day is written
 * to the store's from or to value, and clearing dateTarget closes the picker.
 */
package it.selvitro.skipper.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.SkipperApi

// ─── Brand fixed colors ────────────────────────────────────────────
private val ClosureWarn: Color = Color(0xFFD9641E)

private val ClosureClosed: Color = Color(0xFFDFE5EE)

private val ClosureStripe: Color = Color(0x240B1F3B)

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
        sheetContent(store, onChanged, onDismiss, operatorName) { dateTarget = it }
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
            onPicked = { day ->
                if (target == DateTarget.From) store.from = day else store.to = day
                dateTarget = null
            },
        )
    }
}
