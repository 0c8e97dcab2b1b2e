/*
 * Renders three tappable, ripple-free building blocks for a closure-period sheet. Pill and Chip
 * are toggle-style buttons whose fill, border and text colour switch on the active flag, and
 * DateField shows a labelled day or a placeholder. None of them holds state: the caller passes the
 * active flag or day and receives taps through onClick, so it must recompose them with new values
 * for the look to change. Semantics mark each one as a button.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// Composables that draw a selectable pill, a chip and a date field.

@Composable
private fun Pill(title: String, active: Boolean, tag: String? = null, onClick: () -> Unit) {
    // A 99dp corner radius is more than half the pill's height (18dp of vertical padding plus one
    // line of 13sp text), so both ends render as full semicircles.
    val shape = RoundedCornerShape(99.dp)
    // Padding comes after background, border and the click handler, so the coloured area and the
    // tap target both include it; the test tag is attached only when one is supplied.
    Text(
        text = title,
        modifier = Modifier
            .then(if (tag == null) Modifier else Modifier.testTag(tag))
            .background(if (active) BkColor.ink else BkColor.card, shape)
            .border(1.dp, if (active) BkColor.ink else BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .semantics {
                // Reporting selected alongside the button role lets accessibility services
                // announce the active state, which is otherwise shown only by colour.
                role = Role.Button
                selected = active
            }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        style = TextStyle(if (active) Color.White else BkColor.ink, 13.sp, FontWeight.Bold),
    )
}

/**
 * Same layout as Pill but smaller, with a required test tag, a field-coloured background and muted
 * text when inactive; maxLines keeps a long title on one line.
 */
@Composable
private fun Chip(title: String, active: Boolean, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(99.dp)
    Text(
        text = title,
        modifier = Modifier
            .testTag(tag)
            .background(if (active) BkColor.ink else BkColor.fieldBg, shape)
            .border(1.dp, if (active) BkColor.ink else BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .semantics {
                role = Role.Button
                selected = active
            }
            .padding(horizontal = 11.dp, vertical = 7.dp),
        style = TextStyle(if (active) Color.White else BkColor.muted, 12.sp, FontWeight.Bold),
        maxLines = 1,
    )
}

/**
 * Tapping anywhere in the box fires onClick, and mergeDescendants folds the label and value into
 * one button node so screen readers read them together.
 */
@Composable
private fun DateField(label: String, day: String?, tag: String, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(BkRadius.field)
    // display stays null when no day is chosen, which selects the placeholder text and the azure
    // colour below.
    val display = day?.let { ClosureDays.display(it) }
    Column(
        modifier = modifier
            .background(BkColor.fieldBg, shape)
            .border(1.dp, BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        BkLabel(label)
        Text(
            text = display ?: "Scegli",
            style = TextStyle(
                color = if (display == null) BkColor.azure else BkColor.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}
