/*
 * Renders the scrollable body of a closure-period sheet from a ClosurePeriodStore, with a footer
 * and a toast layered around it. The store decides every branch: error, form, ready, closures and
 * toast are read again on each recomposition. A date tap opens nothing here; it only writes a
 * DateTarget into the caller's selectedDateTarget state. Dismissing the toast clears store.toast
 * directly.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast

// Lays out the sheet body: header, error box, form sections, summary, active closures, footer and toast.
@Composable
private fun ColumnScope.ClosurePeriodSheetContent(
    store: ClosurePeriodStore,
    onClosureClick: () -> Unit,
    onFooterClick: () -> Unit,
    title: String,
    selectedDateTarget: MutableState<DateTarget?>,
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
                Header(title)

                store.error?.let { ErrorBox(it, "closure-error") }

                store.form?.let { form ->
                    BoatSection(store, form)
                    DatesSection(store, form) { target ->
                        selectedDateTarget.value = target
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
                        ActiveSection(store, onClosureClick)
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
                Footer(store, onClosureClick, onFooterClick)
            }
        }

        // The toast is placed in the outer Box and drawn over the content. It is aligned to the
        // bottom centre and lifted 96 dp from the bottom edge.
        BkToast(store.toast, { store.toast = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
    }
}
