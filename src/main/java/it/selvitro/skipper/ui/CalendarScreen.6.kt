/*
 * Builds small controls for the calendar screen: a square icon button for navigation and a one-row
 * legend that pairs each booking state with a colour swatch. NavButton and LegendItem both clip to
 * a rounded shape, fill the background, then draw a border with that same shape.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

// -------------------- Controlli --------------------
@Composable
private fun NavButton(icon: ImageVector, label: String, tag: String, onClick: () -> Unit) {
    // One shape is shared by clip and border so the fill and the outline meet at the same corners.
    val shape = RoundedCornerShape(10.dp)
    // Clip comes before background so the fill is rounded, and semantics gives the whole 38dp box
    // its spoken label.
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(shape)
            .background(BkColor.fieldBg)
            .border(1.dp, BkColor.line, shape)
            .calTap(onClick = onClick)
            .semantics { contentDescription = label }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The icon's description is null because the enclosing box already carries the label, so
        // screen readers announce it once.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = BkColor.ink,
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun Legend(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem("libero", CalendarPalette.freeBg, CalendarPalette.free)
        LegendItem("uscite", CalendarPalette.bookedBg, CalendarPalette.booked)
        LegendItem("in attesa", CalendarPalette.waitBg, CalendarPalette.wait)
        // The closed state uses a transparent stroke, so unlike the other three swatches it shows
        // no visible outline.
        LegendItem("chiuso", CalendarPalette.closed, Color.Transparent)
    }
}

@Composable
private fun LegendItem(text: String, fill: Color, stroke: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        val shape = RoundedCornerShape(3.dp)
        Box(
            modifier = Modifier
                .size(11.dp)
                .clip(shape)
                .background(fill)
                .border(1.dp, stroke, shape),
        )
        // With maxLines at 1, a long label is cut off instead of wrapping, which keeps the legend
        // to one row.
        Text(
            text,
            maxLines = 1,
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}
