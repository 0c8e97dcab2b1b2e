/*
 * Renders a stepper row for editing a value and replaces the boat list held in a Compose state.
 * The row keeps no count of its own: the caller supplies the text to show and the two callbacks,
 * so each tap must update the caller's state and pass back new text before the row changes. The
 * label and value sit in a column that takes all spare width, which pushes the two fixed 32dp
 * buttons to the right edge.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// A row with a label and value on the left and round minus / plus buttons on the right.
@Composable
private fun ExtStepperRow(
    label: String,
    valueText: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // The background and the border use the same rounded field shape so they line up. Padding
    // comes after the border, so the contents are inset inside the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all width left over after the two buttons and the 10dp gap
        // between them.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            BkLabel(label)
            Text(
                text = valueText,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // The box is clipped before its fill, so the card colour follows the 10dp rounded corners.
        // Taps anywhere in the 32dp square call onMinus, with no ripple shown.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onMinus),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription means accessibility services get no description from the
            // icon itself.
            Icon(
                imageVector = Icons.Filled.Remove,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = BkColor.ink,
            )
        }

        Spacer(Modifier.size(10.dp))

        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onPlus),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = BkColor.ink,
            )
        }
    }
}

/**
 * Assigning value swaps in the whole list rather than mutating the old one. The list is stored by
 * reference, not copied, so later changes to it are seen through the state.
 */
private fun setFleetBoats(state: MutableState<List<FleetBoat>>, list: List<FleetBoat>) {
    state.value = list
}
