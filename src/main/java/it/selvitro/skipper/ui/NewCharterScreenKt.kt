/*
 * Renders a guest-count stepper for the charter form: a labelled count with round minus and plus
 * buttons. GuestsStepper holds no state. It shows the guests value it is given and reports the
 * proposed new count through onChange, so the caller must store that count and pass it back before
 * the display changes. StepperButton draws each button and drops its click handler when disabled.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/**
 * Keeps the count between 1 and maxGuests, where a maxGuests of zero or less means no upper bound.
 */
@Composable
private fun GuestsStepper(
    guests: Int,
    maxGuests: Int,
    onChange: (Int) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
                .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
                .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BkLabel(text = "Passeggeri")
            // With guests 3 and maxGuests 8 this shows "3 (max 8)"; with maxGuests 0 it shows just
            // "3".
            Text(
                text = "$guests" + if (maxGuests > 0) " (max $maxGuests)" else "",
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Disabled at 1, so this button never reports a count below 1.
        StepperButton(icon = Icons.Filled.Remove, enabled = guests > 1) { onChange(guests - 1) }
        Spacer(Modifier.size(10.dp))
        // With maxGuests 4, plus works at 3 and is disabled at 4; with maxGuests 0 it is always
        // enabled.
        StepperButton(icon = Icons.Filled.Add, enabled = maxGuests <= 0 || guests < maxGuests) { onChange(guests + 1) }
    }
}

@Composable
private fun StepperButton(
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled buttons are dimmed to 40 percent opacity but keep the same size and shape.
    val base =
        Modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line2, CircleShape)
    // The click handler is attached only when enabled, so a dimmed button ignores taps rather than
    // just looking inactive.
    Box(
        modifier = base.then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // With no content description, screen readers do not announce the icon.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = BkColor.ink)
    }
}
