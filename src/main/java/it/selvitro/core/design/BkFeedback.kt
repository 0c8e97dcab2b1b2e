/*
 * Feedback for the user: the centred empty or error state of a list or screen, and the toast that
 * floats over the bottom of a screen. A toast goes away by itself after a few seconds or when
 * tapped; either way onDismiss is called, and the caller clears its state.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Stato vuoto o di errore: icona, titolo e un messaggio facoltativo. */
@Composable
fun BkEmptyState(
    icon: ImageVector,
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.padding(horizontal = 32.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.size(56.dp).background(BkColor.ghostBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = BkColor.azure)
        }
        Text(
            title,
            style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
        )
        if (!message.isNullOrBlank()) {
            Text(
                message,
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp, textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * Contenuto di un toast. Non è una data class: ogni istanza è un toast nuovo, anche con lo stesso
 * testo, così riassegnarlo lo mostra di nuovo.
 */
class BkToastData(
    val text: String,
    val tone: BkChipTone = BkChipTone.Ok,
)

private const val ToastMillis = 3_000L

/** Mostra [data], se non null, e chiama [onDismiss] dopo qualche secondo o al tap. */
@Composable
fun BkToast(
    data: BkToastData?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (data == null) return
    val dismiss by rememberUpdatedState(onDismiss)
    LaunchedEffect(data) {
        delay(ToastMillis)
        dismiss()
    }
    val icon = when (data.tone) {
        BkChipTone.Ok -> Icons.Filled.CheckCircle
        BkChipTone.Danger, BkChipTone.Amber -> Icons.Filled.Warning
        else -> Icons.Filled.Info
    }
    val shape = RoundedCornerShape(14.dp)
    Box(modifier.padding(horizontal = 18.dp), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .widthIn(max = 520.dp)
                .shadow(8.dp, shape)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line, shape)
                .clickable(interactionSource = null, indication = null) { dismiss() }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = data.tone.fg)
            Text(data.text, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}
