/*
 * A row of equal segments in a pale track; the selected one is a white pill. Options are compared
 * with `selected` by their value, and a disabled option is shown faded and cannot be picked.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a segmented choice whose selection belongs to the caller: the control keeps no state of
 * its own, and tapping an enabled segment that is not the selected one calls onSelect with its
 * value. The highlight moves only when the caller passes the new value back as selected. Tapping
 * the selected segment calls nothing. If several options equal selected, each is drawn as
 * selected. An empty list leaves an empty track.
 */
@Composable
fun <T> BkSegmentedControl(
    options: List<BkSegmentOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val track = RoundedCornerShape(BkRadius.field)
    // The pill sits inside the track's 3 dp padding, so its radius is 3 dp smaller to keep the
    // corners concentric: with BkRadius.field at 12 dp, the pill gets 9 dp.
    val pill = RoundedCornerShape(BkRadius.field - 3.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(track)
            .background(BkColor.fieldBg)
            .border(1.dp, BkColor.line, track)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        options.forEach { option ->
            val isSelected = option.value == selected
            // weight(1f) shares the width left after the 3 dp gaps evenly among the segments.
            // Clipping before selectable keeps the press ripple inside the pill shape.
            Box(
                Modifier
                    .weight(1f)
                    .clip(pill)
                    .then(
                        if (isSelected) Modifier.background(BkColor.card).border(1.dp, BkColor.line, pill) else Modifier,
                    )
                    .selectable(
                        selected = isSelected,
                        enabled = !option.disabled,
                        role = Role.Tab,
                        onClick = { if (!isSelected) onSelect(option.value) },
                    )
                    .padding(vertical = 9.dp, horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = when {
                            // Disabled is tested before selected, so a disabled option that is
                            // also selected keeps the white pill but shows faded text.
                            option.disabled -> BkColor.faint.copy(alpha = 0.6f)
                            isSelected -> BkColor.ink
                            else -> BkColor.muted
                        },
                        fontSize = 13.5.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}
