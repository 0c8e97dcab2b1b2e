/*
 * Small round and square badges: the initials avatar of a person and the tinted icon tile that
 * leads a settings row.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cerchio con le iniziali di [name] (al massimo due). */
@Composable
fun BkAvatar(
    name: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    val initials = name.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
    Box(
        modifier.size(size).background(Color(0xFFE3EEFA), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials,
            style = TextStyle(color = BkColor.azure2, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Bold),
        )
    }
}

/** Riquadro con l'icona nel colore [color] su un fondo dello stesso colore, molto tenue. */
@Composable
fun BkIconTile(
    icon: ImageVector,
    color: Color = BkColor.azure,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier.size(40.dp).background(color.copy(alpha = 0.12f), RoundedCornerShape(BkRadius.tile - 2.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = color)
    }
}
