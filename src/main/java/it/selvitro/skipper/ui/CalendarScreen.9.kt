/*
 * Draws a rounded, outlined pill that runs the caller's onClick when tapped and is found in UI
 * tests by the tag "cal-hours".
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

// Tappable pill with a clock icon, a label and a chevron.
@Composable
private fun HoursPill(onClick: () -> Unit) {
  // Modifier order matters: clip comes before background, so the fill takes the rounded shape. The
  // 99.dp radius is more than half the 40.dp minimum height, so the ends stay fully round. Padding
  // comes last, so it sits inside the bordered area that calTap receives.
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(5.dp),
    modifier = Modifier
      .heightIn(min = 40.dp)
      .clip(RoundedCornerShape(99.dp))
      .background(BkColor.card)
      .border(1.dp, BkColor.line, RoundedCornerShape(99.dp))
      .calTap(onClick = onClick)
      .testTag("cal-hours")
      .padding(horizontal = 12.dp),
  ) {
    // Both icons pass a null content description, so only the text label is announced.
    Icon(Icons.Filled.Schedule, null, Modifier.size(15.dp), tint = BkColor.ink)
    Text("Orario", style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold))
    // The chevron is tinted faint, not ink, which keeps the label the most prominent element.
    Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.faint)
  }
}
