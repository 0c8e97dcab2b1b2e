/*
 * Draws the closures held by a ClosurePeriodStore as bordered cards, one per entry in
 * store.closures. Each card shows the item's label, the boat name joined to the days text from
 * ClosureTexts, and a "Riapri" chip. Tapping the chip passes a composition-bound coroutine scope,
 * the store, the tapped item and the caller's onChanged callback to reopenAction. The store's busy
 * flag is read during composition and sets both the chip's colour and whether it takes clicks.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.skipper.ui.components.bkNoRippleClickable

@Composable
private fun ActiveSection(
    store: ClosurePeriodStore,
    onChanged: () -> Unit,
) {
    // The scope is bound to this composable's place in the composition, so coroutines that
    // reopenAction launches through it are cancelled if the section leaves the composition.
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
                                        reopenAction(scope, store, item, onChanged)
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
