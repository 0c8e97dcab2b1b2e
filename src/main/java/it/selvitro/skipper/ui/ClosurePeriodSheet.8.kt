/*
 * Renders the footer of the closure-period sheet and routes taps to suspend actions, which run in
 * coroutines so the click handler returns at once. The footer reads the store's form, newDays,
 * actionError, busy and canSubmit to build a divider, an optional error, the submit button and a
 * "Fine" link.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Launches the action of an item in the active section.
private fun activeSectionLambda(
    scope: CoroutineScope,
    store: ClosurePeriodStore,
    item: ClosureItem,
    after: () -> Unit,
) {
    // launch returns immediately, and the action and its after callback run later in the caller's
    // scope, so cancelling that scope also cancels the action.
    scope.launch { activeSectionAction(store, item, after) }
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
                onClick = { scope.launch { footerSubmitAction(store, onChanged) } },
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
