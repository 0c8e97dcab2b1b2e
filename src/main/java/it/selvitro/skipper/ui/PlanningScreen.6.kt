/*
 * Draws the left-hand header cell for one boat lane in a planning view. It shows a row of the
 * given height with a coloured accent bar, the lane name, and then either an empty-lane icon or
 * the capacity plus a boat thumbnail. A thin divider follows the row. Every choice keys on whether
 * lane.boatId is null, and BoatThumb loads the lane image with Coil, showing a boat icon when
 * there is none.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatLane

/**
 * Emits two siblings, the Row and then the divider, so where the divider lands depends on the
 * parent layout. laneHeight sizes both the row and the accent bar, which is 26 dp shorter: a 64 dp
 * lane gives a 38 dp bar.
 */
@Composable
private fun LaneHeader(lane: BoatLane, laneHeight: Dp) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(laneHeight)
            .padding(start = 10.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Barra d'accento: grigio = corsia vuota, ambra = manutenzione, azzurro = altrimenti.
        Box(
            Modifier
                .width(3.dp)
                .height(laneHeight - 26.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    when {
                        // The empty-lane check comes first, so a lane with no boat is grey even if
                        // its status is "maintenance".
                        lane.boatId == null -> BkColor.faint.copy(alpha = .5f)
                        lane.status == "maintenance" -> BkColor.amber
                        else -> BkColor.azure
                    },
                ),
        )
        // Stacks the name above the capacity and thumbnail, 4 dp apart, left-aligned beside the
        // bar.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The name is kept to one line with an ellipsis, and is muted for an empty lane to
            // match the grey bar.
            Text(
                lane.name,
                style = TextStyle(
                    color = if (lane.boatId == null) BkColor.muted else BkColor.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (lane.boatId == null) {
                // Corsia vuota: un'icona al posto della capienza.
                Icon(Icons.Filled.Inbox, contentDescription = null, modifier = Modifier.size(13.dp), tint = BkColor.faint)
            } else {
                // For example, maxGuests 8 renders as "8 posti".
                Text(
                    "${lane.maxGuests} posti",
                    style = TextStyle(color = BkColor.muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
                )
                BoatThumb(lane)
            }
        }
    }
    // Sits outside the Row, so it spans the full width rather than the padded content.
    HorizontalDivider(thickness = 1.dp, color = BkColor.line)
}

@Composable
private fun BoatThumb(lane: BoatLane) {
    // The same shape is used for clip and background so the corners match.
    val shape = RoundedCornerShape(6.dp)
    // Both branches share this 44×26 dp size, so the header layout stays the same whether or not
    // an image exists.
    val modifier = Modifier.size(width = 44.dp, height = 26.dp)
    if (lane.imageUrl != null) {
        // The error painter covers a failed load, and the fallback covers a null model, so the
        // boat icon shows either way.
        AsyncImage(
            model = lane.imageUrl,
            contentDescription = null,
            modifier = modifier.clip(shape).background(BkColor.card2, shape),
            error = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            fallback = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            contentScale = ContentScale.Crop,
        )
    } else {
        // With no URL, the icon sits at the start of a box of the same size and shape, with no
        // card background.
        Box(modifier.clip(shape), contentAlignment = Alignment.CenterStart) {
            Icon(Icons.Filled.DirectionsBoat, contentDescription = null, modifier = Modifier.size(13.dp), tint = BkColor.faint)
        }
    }
}
