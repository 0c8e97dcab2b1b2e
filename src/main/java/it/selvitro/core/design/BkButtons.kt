/*
 * The three button styles: primary (filled azure, the main action of a screen or sheet), ghost
 * (pale, outlined, for secondary actions) and danger (pale red, for destructive actions). All fill
 * the width they are given. Dimming a disabled button is left to the caller, which usually fades
 * it with alpha; here a disabled or loading button just stops taking taps.
 */
package it.selvitro.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ButtonPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)

/** Azione principale. Con [loading] mostra uno spinner al posto del testo e ignora i tap. */
@Composable
fun BkPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(BkRadius.button),
        // Same colours when disabled: the caller decides how a disabled button looks.
        colors = ButtonDefaults.buttonColors(
            containerColor = BkColor.azure,
            contentColor = Color.White,
            disabledContainerColor = BkColor.azure,
            disabledContentColor = Color.White,
        ),
        contentPadding = ButtonPadding,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            ButtonContent(text, icon, Color.White)
        }
    }
}

/** Azione secondaria: fondo chiaro, bordo sottile, testo azzurro. */
@Composable
fun BkGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 46.dp),
        enabled = enabled,
        shape = RoundedCornerShape(BkRadius.button),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = BkColor.ghostBg,
            contentColor = BkColor.azure2,
            disabledContainerColor = BkColor.ghostBg,
            disabledContentColor = BkColor.faint,
        ),
        border = BorderStroke(1.dp, BkColor.line),
        contentPadding = ButtonPadding,
    ) {
        ButtonContent(text, icon, if (enabled) BkColor.azure2 else BkColor.faint)
    }
}

/** Azione distruttiva (archivia, elimina): fondo rosso chiaro, testo rosso. */
@Composable
fun BkDangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 46.dp),
        shape = RoundedCornerShape(BkRadius.button),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = BkColor.dangerBg,
            contentColor = BkColor.danger,
        ),
        border = BorderStroke(1.dp, BkColor.danger.copy(alpha = 0.3f)),
        contentPadding = ButtonPadding,
    ) {
        ButtonContent(text, null, BkColor.danger)
    }
}

@Composable
private fun ButtonContent(text: String, icon: ImageVector?, color: Color) {
    if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
        Spacer(Modifier.width(8.dp))
    }
    Text(
        text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold),
    )
}
