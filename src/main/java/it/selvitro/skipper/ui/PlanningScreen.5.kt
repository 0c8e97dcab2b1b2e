/*
 * Lays out a fixed-height Compose row of zero-padded hour labels, sizing each cell from a pixel
 * slot width and picking its color by the hour.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

// Draws the 24 hour labels across a row; night hours are shown fainter.
@Composable
private fun HourRuler(slotWidthPx: Float, height: Dp) {
  // Density converts the pixel slot width into the Dp that Modifier.width needs, e.g. slotWidthPx
  // 30 at density 2 gives 60 px, so 30 dp.
  val density = LocalDensity.current
  Row(
      modifier = Modifier.height(height),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
  ) {
    // h runs 0 to 23, so the row spans 48 slots.
    repeat(24) { h ->
      // Each hour label spans two slots.
      Box(
          modifier = Modifier.width(with(density) { (slotWidthPx * 2).toDp() }),
          contentAlignment = Alignment.CenterStart,
      ) {
        val notturna = isNotturna(h)
        // "%02d" pads single digits, so 7 shows as "07".
        Text(
            text = "%02d".format(h),
            style =
                TextStyle(
                    color = if (notturna) BkColor.faint.copy(alpha = .7f) else BkColor.muted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                ),
        )
      }
    }
  }
}
