/*
 * Draws one boat planning slot as a rounded card whose fill, border and visible lines depend on
 * the item's kind, its conflict flag and how many slots it spans. BoatBlock reads a
 * BoatPlanningItem, picks a background brush and a border modifier, then stacks up to four lines
 * in a column: time meta, guest, route and a seat-fill bar. The card fills whatever size its
 * caller gives it, so its width and height come from outside. The content column is shifted
 * sideways by a lambda, which lets a caller slide the text inside a fixed frame.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatPlanningItem

// The block that draws a boat's slot: its frame, its texts, its icons and the occupancy bar.
@Composable
private fun BoatBlock(item: BoatPlanningItem, contentOffsetPx: () -> Int = { 0 }) {
    // One shape is shared by the background, the border and the clip, so all three follow the same
    // 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Status colouring (keyed on the item `kind`):
    //   block      → muted field surface + dashed border
    //   departure  → solid teal
    //   external   → amber gradient
    //   else       → brand gradient
    // A conflict replaces the border with a solid amber one.
    val isBlock = item.kind == "block"
    // Kinds are compared as literal strings, so "charter" or any unknown kind gets the brand
    // gradient and no special styling.
    val isDeparture = item.kind == "departure"
    val isExternal = item.kind == "external"
    // Text and icons are muted on the pale block surface and white on every coloured fill.
    val fg = if (isBlock) BkColor.muted else Color.White
    // Block is tested first, so the when order decides the fill when more than one flag could
    // apply.
    val bg: Brush = when {
        isBlock -> SolidColor(BkColor.fieldBg)
        isDeparture -> SolidColor(BkColor.teal)
        // External items use a fixed two-stop gradient built from literal colours rather than a
        // BkColor token.
        isExternal -> Brush.linearGradient(listOf(Color(0xFFF2A33A), Color(0xFFD97706)))
        else -> Brush.linearGradient(BkColor.primaryGradient)
    }
    // Conflict is checked before block, so a conflicting block gets the solid amber border and
    // loses its dashed frame.
    val borderMod = when {
        item.conflict -> Modifier.border(2.dp, BkColor.amber, shape)
        // The dashed frame is drawn behind the content with 10px dashes and 8px gaps; these
        // lengths are raw pixels, while the width and corner radius are converted from dp.
        isBlock -> Modifier.drawBehind {
            drawRoundRect(
                color = BkColor.line2,
                cornerRadius = CornerRadius(12.dp.toPx()),
                style = Stroke(
                    width = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                ),
            )
        }
        else -> Modifier
    }
    // Background comes before the border, and the clip after it, so children are cut to the
    // rounded corners. The offset lambda is read inside the offset block, so a changing value
    // moves the text column without rebuilding this Box. The test tag carries the item id, so each
    // card can be found on its own in UI tests.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg, shape)
            .then(borderMod)
            .clip(shape)
            .testTag("planning-block-${item.id}"),
    ) {
        // Top-aligned content sized to its own padding, with 2dp gaps between lines.
        Column(
            modifier = Modifier
                .offset { IntOffset(contentOffsetPx(), 0) }
                .padding(horizontal = 9.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Line 1: optional block icon + timeMeta + (departure) seats.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only block items get the leading icon, tinted with the muted colour.
                if (isBlock) {
                    Icon(
                        imageVector = Icons.Filled.Block,
                        contentDescription = null,
                        modifier = Modifier.size(9.dp),
                        tint = fg,
                    )
                }
                // Pieces are joined with " · ". For example, a charter of 3 slots with slotTime
                // "09:00" and format label "L" reads "09:00 · L".
                val timeMeta = buildList {
                    // Without slotTime, a block reads "Tutto il giorno" and every other kind shows
                    // an em dash, so this line is never empty.
                    add(item.slotTime ?: if (isBlock) "Tutto il giorno" else "—")
                    // Charter blocks of two or more slots also show their format
                    // label, when one is known.
                    if (item.kind == "charter" && item.durationSlots >= 2) {
                        // A null label adds nothing, so no trailing separator appears.
                        item.charterFormatLabel?.let { add(it) }
                    }
                }.joinToString(" · ")
                // Block text keeps the full muted colour; the other kinds use white at 85% alpha.
                Text(
                    text = timeMeta,
                    color = fg.copy(alpha = if (isBlock) 1f else 0.85f),
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    // Pinned to one line, never wrapped.
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // Seats and the bar appear only when seatsMax is positive, which also keeps the
                // progress division below away from a zero divisor.
                if (isDeparture && item.seatsMax > 0) {
                    // Seats icon + taken/max count.
                    Icon(
                        imageVector = Icons.Filled.Sailing,
                        contentDescription = null,
                        modifier = Modifier.size(9.dp),
                        tint = fg.copy(alpha = 0.9f),
                    )
                    // Counts are shown as stored, for example "7/12", with no clamping.
                    Text(
                        text = "${item.seatsTaken}/${item.seatsMax}",
                        color = fg,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        // Count can be "12/12"; never wrap it to a stacked digit.
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            // Line 2: guest (or external label for external items).
            // Hidden on single-slot blocks.
            if (item.durationSlots >= 2) {
                // External items show their label even when a guest name is present.
                val guestLine = if (isExternal) {
                    // Always `"Esterna · " + label`; without a label it reads "Diretto".
                    "Esterna · " + (item.externalLabel ?: "Diretto")
                } else {
                    // Other kinds use the guest name first and fall back to the item title.
                    item.guestName ?: item.title
                }
                // At 12.5sp and bold, this is the largest text on the card.
                Text(
                    text = guestLine,
                    color = fg,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    // Single line + ellipsis.
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Line 3: route, on blocks of three or more slots that are not blocked.
            item.routeLine?.let { route ->
                if (item.durationSlots >= 3 && !isBlock) {
                    // Anchor glyph before the route text, one line + ellipsis.
                    Text(
                        text = "⚓ $route",
                        color = fg.copy(alpha = 0.85f),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        // One line + ellipsis (route never wraps mid-word).
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Line 4: thin progress bar (departure only).
            if (isDeparture && item.seatsMax > 0) {
                // Progress is taken over max as a float: 9 of 12 gives 0.75. coerceIn keeps
                // overbooking at a full bar and holds negative values at zero. The bar is a fixed
                // 140dp wide whatever the card's width, so on narrower cards the card's clip cuts
                // it off.
                LinearProgressIndicator(
                    progress = {
                        (item.seatsTaken / item.seatsMax.toFloat()).coerceIn(0f, 1f)
                    },
                    modifier = Modifier
                        .width(140.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
        }
    }
}
