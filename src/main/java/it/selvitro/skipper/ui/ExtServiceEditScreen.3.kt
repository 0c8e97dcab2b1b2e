/*
 * Two private composables draw tappable card rows, one for a boat and one for a format option.
 * Neither keeps any state of its own. The caller passes the selected flag and gets onSelect on a
 * tap, so the row only changes look once the caller recomposes it with a new flag. Both rows share
 * the same selected styling: the card2 background, an azure 1.5dp border in place of a 1dp line
 * border, and a trailing check icon.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// Selectable card row for a boat; the border thickens and a check mark shows when selected.
@Composable
private fun ExtBoatRow(boat: FleetBoat, selected: Boolean, onSelect: () -> Unit) {
    // One shape feeds clip, background and border, so all three follow the same rounded corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // The click handler sits before padding in the modifier chain, so the whole card responds to
    // taps, padding included.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A null content description makes screen readers skip the icon; only its tint reflects
        // selection.
        Icon(Icons.Filled.DirectionsBoat, null, Modifier.size(16.dp),
            tint = if (selected) BkColor.azure else BkColor.faint)
        // weight(1f) gives the name all leftover width, which pushes the check icon to the far
        // right.
        Text(boat.name, Modifier.weight(1f),
            style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = BkColor.azure)
    }
}

// Selectable card row showing a format label with its window text underneath.
@Composable
private fun ExtFormatRow(label: String, window: String, selected: Boolean, onSelect: () -> Unit) {
    // This is the same tile radius as the boat row, written with its full package path.
    val shape = RoundedCornerShape(it.selvitro.core.design.BkRadius.tile)
    // This row pads 11dp vertically instead of 12dp, which makes its two-line content a little
    // tighter.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The weighted column takes the free width and stacks the label over the window with 1dp
        // between them.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Text(window, style = TextStyle(
                color = BkColor.muted, fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold
            ))
        }
        // Unselected rows have no icon here, so the column stretches to the card's edge.
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = BkColor.azure)
    }
}
