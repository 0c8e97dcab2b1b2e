/*
 * Draws the summary card of the closure period sheet from the state held in a ClosurePeriodStore.
 * Until the store has a new day count, the card shows only a small spinner with a label. Once the
 * count is known, it shows the headline, a grid of month cells and, when the store has one, a
 * notice row. All three read the store on each recomposition, so the card follows its values as
 * they change.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor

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
