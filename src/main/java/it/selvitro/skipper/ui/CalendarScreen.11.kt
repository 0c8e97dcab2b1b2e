/*
 * Renders the calendar card for a day with no outings, and holds a helper that sends a message and
 * then logs a WhatsApp contact. The card's look depends on whether the day is closed and whether
 * it is busy. Its actions depend on whether the day is past or closed, and each action is passed
 * in as a callback. A past day shows no buttons. A closed day offers reopening. An open day offers
 * a new outing, which `showsNew` can hide, and closing the day.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CalendarDay
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi

/**
 * Calls `onSend` before logging, so the message goes out even if logging fails afterwards. The
 * guest's phone is passed as null when the outing has no guest.
 */
private fun outingCardContactAction(onSend: (String) -> Unit, message: String, api: SkipperApi, outing: CalendarOuting) {
    onSend(message)
    // Log the click as a client contact attempt over WhatsApp.
    ClientContact.log(api, outing.guest?.phone, null, "whatsapp", null)
}

@Composable
fun CalendarFreeBox(
    day: CalendarDay, past: Boolean, busy: Boolean,
    onNew: () -> Unit, onClose: () -> Unit, onReopen: () -> Unit,
    showsNew: Boolean = true,
) {
    // Used only to clip; the dashed outline builds its own matching 16dp radius.
    val shape = RoundedCornerShape(16.dp)
    // Read in composable scope so the draw lambda captures a plain value.
    val line2 = BkColor.line2
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (day.closed) CalendarPalette.closed.copy(alpha = 0.45f) else BkColor.card)
            .drawBehind {
                // Matches the clip shape's 16dp so the dashes follow the rounded edge; dashes are
                // 5dp on, 4dp off.
                val cr = CornerRadius(16.dp.toPx())
                drawRoundRect(
                    color = line2,
                    cornerRadius = cr,
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .alpha(if (busy) 0.6f else 1f)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally)) {
            // The free colour is used only when the day is open and not past; a closed or past day
            // gets the faint tint.
            Icon(
                if (day.closed) Icons.Filled.Lock else Icons.Filled.WbSunny,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (!day.closed && !past) CalendarPalette.free else BkColor.faint,
            )
            // A null note shows as an empty line.
            Text(
                day.note ?: "",
                textAlign = TextAlign.Center,
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // Past is checked first, so a past closed day offers no reopen either.
        if (past) {
            // Past days offer no actions.
        } else if (day.closed) {
            // Receives `!busy`, the same flag that dims the card.
            BoxPill("Riapri", Icons.Filled.LockOpen, false, !busy, "cal-reopen", onReopen)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // `showsNew` hides only the new-outing pill; an open future day always offers
                // closing.
                if (showsNew) {
                    BoxPill("Nuova uscita", Icons.Filled.Add, true, !busy, "cal-new", onNew)
                }
                // Close the whole day.
                BoxPill("Chiudi il giorno", null, false, !busy, "cal-close-day", onClose)
            }
        }
    }
}
