/*
 * Shows a live countdown pill for a deadline, measured against a clock corrected by a server skew.
 * rememberServerNow keeps a skew-adjusted Instant in Compose state and rewrites it every second.
 * GaraCountdownPill reads that instant, passes it and the parsed deadline to GareLogic for the
 * countdown text and urgency, then picks the colours from the result. InfoRow draws a small icon
 * beside a muted line of text.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkType
import java.time.Instant
import kotlinx.coroutines.delay

/* ───────────────────────────── helpers temporali ───────────────────────────── */

// Arancio per il testo del conto alla rovescia.
private val AmberText = Color(0xFF9A5B00)

/**
 * Orologio del server: parte dall'istante locale corretto dallo skew e viene
 * ricalcolato ogni secondo.
 */
@Composable
fun rememberServerNow(skewMillis: Long): Instant {
    // The initial value already includes the skew, so the first frame shows server time before the
    // loop has run once.
    val now = remember { mutableStateOf(Instant.now().plusMillis(skewMillis)) }
    // Keyed on skewMillis, so a new skew cancels the old loop and starts one that writes the
    // corrected time at once. The loop stops when the composable leaves composition and its
    // coroutine is cancelled.
    LaunchedEffect(skewMillis) {
        while (true) {
            now.value = Instant.now().plusMillis(skewMillis)
            // With one-second ticks, the value shown can trail real time by up to about a second.
            delay(1_000L)
        }
    }
    // Reading value here makes the caller recompose on every tick.
    return now.value
}

/* ─────────────────────────── pillola count-down ─────────────────────────── */

@Composable
fun GaraCountdownPill(deadline: String, skewMillis: Long) {
    val now = rememberServerNow(skewMillis)
    // The deadline is parsed again on every recomposition, so about once a second.
    val deadlineAt = GareLogic.parseInstant(deadline)
    val text = GareLogic.countdown(deadlineAt, now)
    val urgent = GareLogic.isUrgent(deadlineAt, now)

    // Urgency only matters when there is countdown text. A null text always gets the muted
    // colours, whatever isUrgent returns.
    val (textColor, bgColor) = when {
        text == null -> BkColor.muted to BkColor.fieldBg
        urgent -> BkColor.danger to BkColor.danger.copy(alpha = 0.10f)
        else -> AmberText to BkColor.amber.copy(alpha = 0.12f)
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bgColor)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(
            Icons.Filled.Timer, contentDescription = null,
            tint = textColor, modifier = Modifier.size(13.dp),
        )
        // When countdown returns null, a fixed expiry label replaces the "… per rispondere" text.
        Text(
            text = if (text == null) "Tempo garantito finito" else "$text per rispondere",
            maxLines = 1,
            style = BkType.numberStyle(12.sp).copy(color = textColor, fontWeight = FontWeight.ExtraBold),
        )
    }
}

@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    // The icon is top-aligned with a 2dp offset, so it lines up with the first line when the text
    // wraps.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Icon(
            icon, contentDescription = null,
            tint = BkColor.faint, modifier = Modifier.padding(top = 2.dp).size(13.dp),
        )
        Text(
            text,
            style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
