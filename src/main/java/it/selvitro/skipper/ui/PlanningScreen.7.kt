/*
 * Draws one horizontal lane of a day planner: a strip 48 slots wide, each slotWidthPx pixels, with
 * 24 hour columns of two slots each and one block per BoatPlanningItem placed by its start slot,
 * duration and row. Taps and long presses on empty lane space go to the lane callbacks. Each block
 * has its own detector that reports the item itself. The shared horizontal ScrollState lets each
 * block shift its content, so a block that starts off screen to the left keeps its content in
 * view.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatPlanningItem
import kotlin.math.max

/**
 * laneHeight is the height of the whole strip, while rowHeight is the vertical pitch between
 * stacked blocks inside it.
 */
@Composable
private fun LaneRow(
    items: List<BoatPlanningItem>,
    slotWidthPx: Float,
    laneHeight: Dp,
    rowHeight: Dp,
    zebra: Boolean,
    hScroll: ScrollState,
    onLongPress: (BoatPlanningItem) -> Unit,
    onTap: (BoatPlanningItem) -> Unit,
    onLaneLongPress: () -> Unit = {},
    onLaneTap: (slot: Int) -> Unit = {},
) {
    val density  = LocalDensity.current
    // The lane is always exactly 48 slots wide; for example, slotWidthPx 20 gives 960 px,
    // converted to dp for the Box.
    val laneW    = with(density) { (48 * slotWidthPx).toDp() }

    Box(
        modifier = Modifier.width(laneW).height(laneHeight)
            .background(if (zebra) BkColor.card2.copy(alpha = 0.45f) else BkColor.card.copy(alpha = 0.6f))
            // Slot detection FUORI dal Box figlio → riceve i long press anche su area vuota
            .pointerInput(Unit) {
                // Tap x becomes a slot by truncating division, clamped to 0..47. With slotWidthPx
                // 20, a tap at x 130 gives slot 6, and a tap past the right edge still gives 47.
                detectTapGestures(
                    onLongPress = { onLaneLongPress() },
                    onTap       = { offset -> onLaneTap((offset.x / slotWidthPx).toInt().coerceIn(0, 47)) },
                )
            },
    ) {
        // Hour grid
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
            // Each hour column is two slots wide, and hours for which isNotturna returns true get
            // a darker tint.
            repeat(24) { h ->
                val bg = if (isNotturna(h)) BkColor.screen2.copy(alpha = 0.5f) else Color.Transparent
                Row(
                    modifier = Modifier
                        .width(with(density) { (2 * slotWidthPx).toDp() })
                        .fillMaxSize()
                        .background(bg),
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The two equal-weight spacers place this divider at the hour start and the
                    // next one at the half-hour mark.
                    HorizontalDivider(thickness = 1.dp, color = BkColor.line2.copy(alpha = 0.55f),
                        modifier = Modifier.align(Alignment.CenterVertically).width(1.dp).fillMaxHeight())
                    Spacer(Modifier.weight(1f))
                    HorizontalDivider(thickness = 1.dp, color = BkColor.line.copy(alpha = 0.45f),
                        modifier = Modifier.align(Alignment.CenterVertically).width(1.dp).fillMaxHeight())
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // This is the block width, in pixels, that the scroll shift always leaves visible; blocks
        // narrower than this never shift.
        val minVisiblePx = with(density) { 150.dp.toPx() }

        // Work-order blocks
        items.forEach { item ->
            val xDp    = with(density) { (item.startSlot * slotWidthPx).toDp() } + 3.dp
            // Blocks are inset 3dp on each side, so adjacent items leave a 6dp gap. Rows sit
            // rowHeight apart below a 6dp top margin, and a block height of rowHeight - 8dp leaves
            // a gap between rows.
            val wDp    = with(density) { (item.durationSlots * slotWidthPx).toDp() } - 6.dp
            val yDp    = 6.dp + rowHeight * item.row
            // For example, slotWidthPx 10, startSlot 20 and durationSlots 30 give xPx 200 and wPx
            // 300. At density 1 the cap is 300 - 150 = 150, so scroll 260 shifts content by 60,
            // and scroll 500 stops at 150.
            val xPxVal = item.startSlot * slotWidthPx          // inizio in pixel nel contenuto
            val wPxVal = item.durationSlots * slotWidthPx      // larghezza in pixel

            Box(
                modifier = Modifier
                    .padding(start = xDp, top = yDp)
                    .width(wDp)
                    .height(rowHeight - 8.dp)
                    .pointerInput(item.id) {
                        // Keyed by item.id, so the detector restarts when a different item
                        // occupies this block.
                        detectTapGestures(
                            onLongPress = { onLongPress(item) },
                            onTap       = { onTap(item) },
                        )
                    },
            ) {
                // Scostamento del contenuto secondo lo scroll, limitato alla larghezza del blocco meno 150dp
                BoatBlock(item, scrollOffsetPx = {
                    val maxOffPx = max(wPxVal - minVisiblePx, 0f)
                    (hScroll.value - xPxVal).coerceIn(0f, maxOffPx).toInt()
                })
            }
        }

        // Bottom border
        HorizontalDivider(modifier = Modifier.align(Alignment.BottomStart), thickness = 1.dp, color = BkColor.line)
    }
}
