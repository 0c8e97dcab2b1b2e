/*
 * Works out boat lane heights and draws an hourly weather strip for one day. Lane height follows
 * the highest row used by that lane's items, and the strip lays out 24 equal cells but labels only
 * every second daytime hour.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatLane
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.WeatherDay

// Height of a lane: one row per used row index (at least one), plus padding.
private fun boatLaneHeight(
    itemsByLane: Map<String, List<BoatPlanningItem>>,
    rowHeight: Dp,
    lane: BoatLane,
): Dp {
    // Rows are zero-based, so the largest row+1 is the row count: items on rows 0 and 2 give 3,
    // and a lane with no items falls back to 1.
    val maxRow = (itemsByLane[lane.id] ?: emptyList()).maxOfOrNull { it.row + 1 } ?: 1
    // With rowHeight 40.dp and three rows this gives 40×3+12 = 132.dp.
    return rowHeight * maxRow.coerceAtLeast(1) + 12.dp
}

// ─── Weather band ──────────────────────────────────────────────────────────

@Composable
private fun WeatherBand(
    day: WeatherDay,
    slotWidthPx: Float,
    height: Dp,
) {
    val density = LocalDensity.current
    Row(modifier = Modifier.height(height), verticalAlignment = Alignment.Top) {
        for (h in 0 until 24) {
            // Each hour cell is twice slotWidthPx wide, converted from pixels to dp with the
            // current density.
            val slotWidth = with(density) { (slotWidthPx * 2f).toDp() }
            Box(
                modifier = Modifier.width(slotWidth),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Only hours 6, 8, …, 20 get an icon and a wind label; the other cells stay empty
                // but keep their width, so later hours stay in position.
                if (h in 6..20 && h % 2 == 0) {
                    val key = "%02d:00".format(h)
                    // The sample is looked up by a key such as "06:00"; if none is found it is
                    // null, and the icon and text switch to faint colours.
                    val sample = weatherHourAt(day.hours, key)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = weatherIconFor(sample?.weatherCode),
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = if (sample != null) BkColor.muted else BkColor.faint.copy(alpha = 0.5f),
                        )
                        // A dash is shown when there is no sample or knLabel returns null.
                        Text(
                            text = knLabel(sample?.windKn) ?: "—",
                            style = TextStyle(
                                color = if (sample != null) BkColor.muted else BkColor.faint.copy(alpha = 0.6f),
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
            }
        }
    }
}
