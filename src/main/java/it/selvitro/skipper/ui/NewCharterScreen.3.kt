/*
 * Draws one boat as a tappable row for choosing from a fleet list. The row keeps no state of its
 * own: the caller owns the selection, passes the selected flag in and gets taps through onSelect.
 * When selected, the row changes its fill and border and shows a check. The picture is loaded from
 * the boat's URL when there is one, otherwise a placeholder icon tile is drawn.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// A selectable row that presents a boat with its picture, name, guest count and a selection check.
@Composable
private fun BoatPickRow(boat: FleetBoat, selected: Boolean, onSelect: () -> Unit) {
    // The same shape feeds clip, background and border, so the fill, the outline and the tap area
    // all share the rounded corners.
    val sh = RoundedCornerShape(BkRadius.tile)
    // Selected rows get the card2 fill and a 1.5dp azure border, other rows get card and a 1dp
    // line border. Click is applied before padding, so the 10dp inset stays inside the tappable
    // area.
    Row(
        modifier = Modifier.fillMaxWidth().clip(sh)
            .background(if (selected) BkColor.card2 else BkColor.card, sh)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, sh)
            .bkNoRippleClickable(onClick = onSelect).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image and the placeholder box both use this shape at 56×38dp, so rows line up
        // whether or not a URL exists.
        val tile = RoundedCornerShape(8.dp)
        // A failed image load falls back to the boat icon.
        if (boat.imageUrl != null) AsyncImage(model = boat.imageUrl, contentDescription = null, modifier = Modifier.size(56.dp, 38.dp).clip(tile).background(BkColor.card2, tile),
            error = rememberVectorPainter(Icons.Filled.DirectionsBoat), contentScale = ContentScale.Crop)
        else Box(modifier = Modifier.size(56.dp, 38.dp).clip(tile).background(BkColor.fieldBg, tile), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.DirectionsBoat, null, modifier = Modifier.size(15.dp), tint = BkColor.faint) }
        // Weight 1f gives the text column all leftover width, which pushes the check to the end
        // and lets a long name truncate.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(boat.name, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count is put before a fixed word, so maxGuests 8 shows as "8 posti".
            Text("${boat.maxGuests} posti", style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
        }
        // The check appears only when selected. It draws nothing otherwise, and the weighted
        // column fills the freed space.
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
    }
}
