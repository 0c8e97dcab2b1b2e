/*
 * Draws a rounded pill button: a row with an optional icon and a one-line bold title, whose
 * background, border and content colour all switch together on the filled flag.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

// Pill-shaped tappable box with a single-line title, an optional icon,
// and a filled variant that inverts the colours.
@Composable
private fun BoxPill(
    title: String,
    icon: ImageVector?,
    filled: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit
) {
    // The 99.dp radius exceeds half the 42.dp minimum height, so the ends are fully round; one
    // shape serves both clip and border so they line up.
    val shape = RoundedCornerShape(99.dp)
    // Clip precedes background so the fill follows the pill, and padding comes last so the
    // tappable, tagged area includes it.
    Row(
        modifier = Modifier
            .heightIn(min = 42.dp)
            .clip(shape)
            .background(if (filled) BkColor.ink else BkColor.card)
            .border(1.dp, if (filled) Color.Transparent else BkColor.line2, shape)
            .calTap(enabled, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and title share one tone so both invert together: white on the ink fill, ink on the
        // card fill.
        val tone = if (filled) Color.White else BkColor.ink
        if (icon != null) {
            // A null contentDescription leaves the title to carry the meaning.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = tone)
        }
        Text(
            text = title,
            maxLines = 1,
            style = TextStyle(
                color = tone,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
