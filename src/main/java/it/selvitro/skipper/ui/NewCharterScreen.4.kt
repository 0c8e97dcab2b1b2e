/*
 * Draws one boat format as a tile whose look and tap handling depend on the caller's selected flag
 * and on whether the format has a net or client price. The caller owns the selection state and
 * learns of taps through onSelect.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.BoatFormat
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// One selectable boat format row with its label, period and price lines.
// Formats without any price are dimmed and cannot be selected.
@Composable
private fun FormatPickRow(
    format: BoatFormat,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val shape = RoundedCornerShape(BkRadius.tile)
    // A single price of either kind counts. This flag sets the dimming, whether taps are accepted
    // and the style of the price text.
    val hasPrice = format.price != null || format.netPrice != null
    // Clickable comes before padding, so the padded area also takes taps. Without a price,
    // Modifier adds no handler and taps are ignored.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (hasPrice) 1f else 0.5f)
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line,
                shape,
            )
            .then(if (hasPrice) Modifier.bkNoRippleClickable(onSelect) else Modifier)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label column all width left over, pushing the price text and check
        // icon to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                format.label,
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            // Start and end go into the string through their own toString, so their format is
            // decided by their types.
            Text(
                "${format.start} – ${format.end}",
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // Both prices give "net  ·  al cliente client". Only net gives the net amount alone. Only
        // client gives "al cliente client". Neither gives "manca a listino".
        Text(
            format.netPrice?.let {
                "${euro(it)}${format.price?.let { c -> "  ·  al cliente ${euro(c)}" }.orEmpty()}"
            } ?: (format.price?.let { "al cliente ${euro(it)}" } ?: "manca a listino"),
            style = if (hasPrice) {
                TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.Black)
            } else {
                TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            },
        )
        // The icon has a null content description, so accessibility services skip it.
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = BkColor.azure)
    }
}
