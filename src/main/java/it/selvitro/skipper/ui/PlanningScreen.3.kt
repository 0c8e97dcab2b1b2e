/*
 * Draws a day's boat planning as a timeline, with a fixed column of lane headers on the left and a
 * horizontally scrolling grid of 30-minute slots on the right, both inside one vertical scroll so
 * they stay aligned row by row. Items from the response are grouped by boat into lanes, and each
 * lane row passes taps and long presses back through the callbacks. An optional weather band and
 * the hour ruler sit above the lanes, and outsourced jobs are listed below them. When the shown
 * date is today in the Rome zone, a red "now" line with a time label is overlaid on the grid and
 * refreshed every minute.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatLane
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.PlanningDayResponse
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
private fun BoatTimelineGrid(
    response: PlanningDayResponse,
    day: WeatherDay?,
    compact: Boolean,
    onLongPress: (BoatPlanningItem) -> Unit,
    onTap: (BoatPlanningItem) -> Unit,
    modifier: Modifier = Modifier,
    onLaneLongPress: (BoatLane) -> Unit = {},
    onOpenExternal: (String) -> Unit = {},
    onLaneTap: (BoatLane, Int) -> Unit = { _, _ -> },
) {
    // Compact mode uses wider slots and taller rows but a narrower header column.
    val slotWidth = if (compact) 48.dp else 40.dp
    val rowHeight = if (compact) 64.dp else 58.dp
    val leftWidth = if (compact) 132.dp else 158.dp
    val rulerHeight = 38.dp
    val density = LocalDensity.current
    // Slot width in pixels drives every horizontal position: the scroll target, the "now" offset
    // and the outsourced list width.
    val slotPx = with(density) { slotWidth.toPx() }

    // Items with a null boatId are collected under the "unassigned" key, so the grouping never has
    // a null key.
    val itemsByLane = remember(response) {
        response.items.groupBy { it.boatId ?: "unassigned" }
    }
    // A "Non assegnata" lane with a null id is put first only when at least one item has no boat;
    // otherwise the response lanes are used unchanged.
    val lanes = remember(response) {
        val unassigned = itemsByLane["unassigned"]?.size ?: 0
        if (unassigned > 0) listOf(BoatLane(null, "Non assegnata")) + response.lanes else response.lanes
    }

    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    // Porta lo scroll orizzontale a due slot prima del primo elemento che non è un blocco.
    LaunchedEffect(slotPx, response.date) {
        // If there are no non-block items, slot 16 is used. For example, with slotPx = 96 the view
        // scrolls to (16 - 2) * 96 = 1344 px. The clamp at 0 keeps items in slot 0 or 1 from
        // giving a negative target.
        val firstSlot = response.items
            .filter { it.kind != "block" }
            .minOfOrNull { it.startSlot } ?: 16
        hScroll.scrollTo((slotPx * (firstSlot - 2).coerceAtLeast(0)).toInt())
    }

    // A null day and a day with no hours both give a zero-height band, so no weather row takes up
    // space.
    val forecastBandHeight = if (day?.hours.orEmpty().isNotEmpty()) 26.dp else 0.dp

    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once and runs until the grid leaves composition, updating the
    // clock every 60 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            now = Instant.now()
        }
    }
    // Keyed on now as well as the date, so the check runs again each minute and the "now" line
    // appears or disappears when midnight passes. The response date must be an ISO yyyy-MM-dd
    // string to match.
    val isToday = remember(response.date, now) {
        LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE) == response.date
    }
    // Posizione in pixel dell'ora attuale, con slot da 30 minuti.
    val nowPx = if (isToday) {
        // For example, 9:45 gives (540 + 45) / 30 = 19.5 slots, so the line sits 19.5 * slotPx
        // from the left edge.
        val zoned = now.atZone(SKIPPER_ROME_ZONE)
        (zoned.hour * 60 + zoned.minute) / 30f * slotPx
    } else null

    Row(
        modifier = modifier.verticalScroll(vScroll),
        verticalAlignment = Alignment.Top,
    ) {
        // The header column stays outside the horizontal scroll, so it stays in place while the
        // grid scrolls sideways.
        Column(modifier = Modifier.width(leftWidth).background(BkColor.card)) {
            // This spacer equals the ruler plus the forecast band, so each header lines up with
            // its lane row.
            Spacer(Modifier.height(rulerHeight + forecastBandHeight))
            lanes.forEach { lane ->
                LaneHeader(lane, laneHeightOf(itemsByLane, rowHeight, lane))
            }
        }

        Box(modifier = Modifier.horizontalScroll(hScroll)) {
            Column {
                if (day != null && day.hours.isNotEmpty()) {
                    // This uses the same condition that gave forecastBandHeight a non-zero value,
                    // so the spacer on the left matches this band.
                    WeatherBand(day, slotPx, forecastBandHeight)
                }
                HourRuler(slotPx, rulerHeight)
                // Zebra striping follows the lane's index, so adding the unassigned lane moves the
                // stripe pattern by one.
                lanes.forEachIndexed { index, lane ->
                    LaneRow(
                        items = itemsByLane[lane.id].orEmpty(),
                        slotPx = slotPx,
                        laneHeight = laneHeightOf(itemsByLane, rowHeight, lane),
                        rowHeight = rowHeight,
                        zebra = index % 2 == 0,
                        scrollState = hScroll,
                        onLongPress = onLongPress,
                        onTap = onTap,
                        onLaneLongPress = { onLaneLongPress(lane) },
                        onLaneTap = { slot -> onLaneTap(lane, slot) },
                    )
                }

                if (response.outsourced.isNotEmpty()) {
                    // A width of 48 slots covers the full 24 hours of the grid.
                    Column(
                        modifier = Modifier.width(with(LocalDensity.current) { (48 * slotPx).toDp() }).padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "AFFIDATE FUORI · ${response.outsourced.size}",
                            style = TextStyle(
                                color = BkColor.muted,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp,
                            ),
                        )
                        // Tapping a row passes its id to onOpenExternal.
                        response.outsourced.forEach { row ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(BkColor.card, RoundedCornerShape(10.dp))
                                    .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                                    .bkNoRippleClickable { onOpenExternal(row.id) }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The fixed 44dp width keeps the titles aligned, and rows with no
                                // slot time show "da definire".
                                Text(
                                    row.slotTime ?: "da definire",
                                    modifier = Modifier.width(44.dp),
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = BkColor.ink,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Black,
                                    ),
                                )
                                // The counterpart is added after " · " only when it is not null.
                                // The weight gives the title all remaining space, so the operator
                                // chip always stays at the end of the row.
                                Text(
                                    row.title + (row.counterpart?.let { " · $it" }.orEmpty()),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = TextStyle(
                                        color = BkColor.ink,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                BkChip(row.externalOperator, tone = BkChipTone.Neutral)
                            }
                        }
                    }
                }
            }

            // Corsia verticale "adesso": colonna intera (rule oraria + righe) ancorata
            // all'overlay, così segue lo scroll orizzontale senza interagire col touch.
            if (nowPx != null) {
                // The line's height covers the band, the ruler and every lane, so it stops at the
                // last lane and does not reach into the outsourced list.
                val totalLaneHeight = lanes.fold(0.dp) { acc, lane -> acc + laneHeightOf(itemsByLane, rowHeight, lane) }
                // Subtracting 1dp centres the 2dp line on the exact minute position.
                Column(
                    modifier = Modifier
                        .offset(x = with(density) { nowPx.toDp() } - 1.dp)
                        .height(rulerHeight + forecastBandHeight + totalLaneHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Skipping the forecast band puts the time label at the level of the hour
                    // ruler.
                    Spacer(Modifier.height(forecastBandHeight))
                    Box(
                        modifier = Modifier
                            .background(BkColor.danger, RoundedCornerShape(99.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(
                            now.atZone(SKIPPER_ROME_ZONE).format(NOW_LABEL_FORMAT),
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Black,
                            ),
                        )
                    }
                    // The weight stretches the line over all the column height left below the
                    // label.
                    Box(modifier = Modifier.width(2.dp).weight(1f).background(BkColor.danger))
                }
            }
        }
    }
}

/**
 * The "H:mm" pattern has no leading zero on the hour, so 9:05 is shown as "9:05".
 */
private val NOW_LABEL_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")
