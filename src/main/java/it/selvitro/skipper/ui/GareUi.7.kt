/*
 * Renders a full-width section heading in the shared design colors, with a smaller muted subtitle
 * shown only when one is given.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * Section title: a bold title with an optional muted subtitle below it.
 */
@Composable
fun GareSectionTitle(title: String, subtitle: String? = null) {
    // The 2dp spacedBy gap applies only between children, so a title without subtitle gets no
    // extra space below it.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
        // Only null hides the subtitle; an empty string still adds a Text row and the 2dp gap.
        if (subtitle != null) {
            Text(subtitle, style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}
