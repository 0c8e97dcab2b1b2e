/*
 * Status chips: a small rounded pill whose text and background come from its tone. The same tones
 * colour the toasts (BkToastData.tone), so "Ok" reads green and "Danger" red everywhere.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tono di un chip o di un toast: colore del testo ([fg]) e dello sfondo ([bg]). */
enum class BkChipTone(val fg: Color, val bg: Color) {
    Ok(BkColor.ok, BkColor.okBg),
    Danger(BkColor.danger, BkColor.dangerBg),
    // Il testo ambra è più scuro dell'ambra pieno, per restare leggibile sul fondo chiaro.
    Amber(Color(0xFF9A5B00), BkColor.amberBg),
    Azure(BkColor.azure2, Color(0xFFE3EEFA)),
    Teal(BkColor.teal, BkColor.tealBg),
    /** Grigio: stati neutri (archiviato, fuori, sconosciuto). */
    Neutral(BkColor.muted, Color(0xFFEDF0F5)),
    /** Grigio spento: stati chiusi o persi. */
    Muted(BkColor.faint, BkColor.card2),
}

@Composable
fun BkChip(
    text: String,
    modifier: Modifier = Modifier,
    tone: BkChipTone = BkChipTone.Neutral,
    icon: ImageVector? = null,
) {
    Row(
        modifier = modifier
            .background(tone.bg, RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = tone.fg)
        Text(
            text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(color = tone.fg, fontSize = 11.5.sp, fontWeight = FontWeight.Bold),
        )
    }
}
