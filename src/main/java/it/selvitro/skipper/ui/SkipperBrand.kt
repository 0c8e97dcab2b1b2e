/*
 * Draws the Skipper brand mark, either as the image alone or with a two-line "SelviTro" /
 * "SKIPPER" text lockup beside it. SkipperBrandMark reuses SkipperMarkIcon for its icon. It
 * derives the subtitle's size and spacing from titleSize, so one parameter scales both lines. The
 * shadow flag switches one text shadow that both lines share.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.skipper.R

/** Mini-logo \u201CSkipper\u201D ritagliato con angoli arrotondati. */
@Composable
fun SkipperMarkIcon(size: Dp = 34.dp, modifier: Modifier = Modifier) {
    // A null contentDescription makes the image decorative for accessibility. The corner radius is
    // 23% of size, so 34dp gives about 7.8dp and the shape keeps its proportions at any size.
    Image(
        painter = painterResource(id = R.drawable.skipper_mark),
        contentDescription = null,
        modifier =
            modifier
                .size(size)
                .clip(RoundedCornerShape(size * 0.23f)),
    )
}

/**
 * Lockup del brand: [icona] + \u201CSelviTro / SKIPPER\u201D su due righe. Passa
 * [titleColor]/[subtitleColor] e lo [shadow] in base al contesto.
 */
@Composable
fun SkipperBrandMark(
    iconSize: Dp = 34.dp,
    titleSize: TextUnit = 13.sp,
    titleColor: Color = BkColor.ink,
    subtitleColor: Color = SkipperColor.teal,
    shadow: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both Text styles share this one value. With shadow off it is null and the text has no
    // shadow; with shadow on it falls 2 pixels down at 35% black.
    val textShadow =
        if (shadow) Shadow(color = Color.Black.copy(alpha = 0.35f), offset = Offset(0f, 2f), blurRadius = 10f)
        else null
    // mergeDescendants lets accessibility services read the row as one node, announced "SelviTro
    // Skipper", instead of separate icon and texts.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "SelviTro Skipper" },
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets only iconSize; the caller's modifier stays on the Row.
        SkipperMarkIcon(size = iconSize)
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "SelviTro",
                style = TextStyle(
                    color = titleColor,
                    fontSize = titleSize,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.2).sp,
                    shadow = textShadow,
                ),
            )
            // With the default 13sp title, the subtitle is 9.1sp with 3.9sp letter spacing.
            Text(
                text = "SKIPPER",
                style = TextStyle(
                    color = subtitleColor,
                    fontSize = titleSize * 0.7f,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = titleSize * 0.3f,
                    shadow = textShadow,
                ),
            )
        }
    }
}
