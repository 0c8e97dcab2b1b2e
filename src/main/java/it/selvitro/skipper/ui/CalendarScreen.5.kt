/*
 * Renders the calendar's boat filter as a sideways-scrolling row of pill chips: a fixed "all
 * boats" chip, then one chip per boat in list order. Each chip reports a BoatSelection back
 * through onSelect, and the caller owns the selection state and passes it back in to decide which
 * chip is lit.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarBoat

/** Horizontally scrollable row of boat filter chips: one "all boats" chip, then one per boat. */
@Composable
private fun BoatChips(
    boats: List<CalendarBoat>,
    selection: BoatSelection,
    onSelect: (BoatSelection) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Chip(
            title = "Tutte le barche",
            on = selection == BoatSelection.All,
            tag = "cal-chip-all",
            onClick = { onSelect(BoatSelection.All) },
        )
        for (boat in boats) {
            // Built once per boat and used both for the lit check and the click, so a tap sends
            // exactly the value that is later compared; what counts as a match rests on
            // BoatSelection's equality.
            val single = BoatSelection.Boats(listOf(boat.id))
            Chip(
                title = boat.name,
                on = selection == single,
                tag = "cal-chip-${boat.id}",
                onClick = { onSelect(single) },
            )
        }
    }
}

/** Pill-shaped selectable chip. */
@Composable
private fun Chip(
    title: String,
    on: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The radius is far above half of the minimum 38dp height, so the corners clamp to half the
    // chip's height (19dp at 38dp) and the ends are fully round.
    val shape = RoundedCornerShape(99.dp)

    // Clip comes before background so the fill takes the pill shape, and padding comes last so the
    // horizontal inset sits inside the coloured, tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(if (on) BkColor.ink else BkColor.card)
            .border(1.dp, if (on) Color.Transparent else BkColor.line, shape)
            .calTap(role = Role.Tab, onClick = onClick)
            .semantics {
                // Exposes the on-state to accessibility services and to tests that find chips by
                // their tag.
                selected = on
            }
            .testTag(tag)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line only, so a long boat name is cut off rather than making the chip taller.
        Text(
            text = title,
            maxLines = 1,
            style = TextStyle(
                color = if (on) Color.White else BkColor.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
