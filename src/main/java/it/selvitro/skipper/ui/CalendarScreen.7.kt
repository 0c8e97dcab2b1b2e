/*
 * Draws one calendar day cell as a rounded box. Its background, text colour and strike-through
 * follow the day's state string and whether the day is past or closed, and up to three coloured
 * dots sit under the day number. The key string feeds the visible number, the accessibility label
 * and the test tag. Taps go through calTap, and selection shows as an ink border plus a semantics
 * flag.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CalendarDay

@Composable
private fun DayCell(
    key: String,
    day: CalendarDay,
    inMonth: Boolean,
    isToday: Boolean,
    isPast: Boolean,
    selected: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isClosed = day.state == "closed"
    // Branch order matters: closed beats past, and past beats booked or waiting, so a closed day
    // in the past keeps the closed colour; any unmatched state falls back to the free background.
    val bg = when {
        isClosed -> CalendarPalette.closed
        isPast -> CalendarPalette.past
        day.state == "booked" -> CalendarPalette.bookedBg
        day.state == "waiting" -> CalendarPalette.waitBg
        else -> CalendarPalette.freeBg
    }
    val textColor = when {
        isClosed -> BkColor.muted
        isPast -> BkColor.faint
        else -> BkColor.ink
    }
    // Accessibility label: day title, state, and "today" marker joined by commas.
    val spec = buildList {
        add(CalendarText.dayTitle(key))
        // Only booked days read day.outings, and exactly 1 takes the singular, so 3 outings gives
        // "3 uscite"; an unknown state reads as free, matching the background fallback.
        add(
            when (day.state) {
                "booked" -> if (day.outings == 1) "1 uscita" else "${day.outings} uscite"
                "closed" -> "chiuso"
                "waiting" -> "richiesta in attesa"
                else -> "libero"
            },
        )
        if (isToday) add("oggi")
    }.joinToString(", ")
    // Days outside the shown month stay tappable but fade to 38% opacity; the border is always
    // applied and is simply transparent when the day is not selected.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .alpha(if (inMonth) 1f else 0.38f)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(
                width = 2.dp,
                color = if (selected) BkColor.ink else Color.Transparent,
                shape = RoundedCornerShape(10.dp),
            )
            .calTap(onTap = onTap)
            .semantics {
                contentDescription = spec
                // The qualifier is required because the parameter named selected shadows the
                // semantics property of the same name.
                this.selected = selected
            }
            .testTag("cal-day-$key"),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // For a key ending in "07", the round trip through Int drops the leading zero and
            // shows "7"; a non-numeric ending shows blank text instead of failing.
            Text(
                // Day of month taken from the last two characters of the key.
                text = key.takeLast(2).toIntOrNull()?.toString() ?: "",
                style = TextStyle(
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = if (inMonth) FontWeight.Bold else FontWeight.SemiBold,
                    textDecoration = if (isClosed) TextDecoration.LineThrough else null,
                ),
            )
            // The row keeps at least 5dp height even with no dots, so day numbers line up across
            // cells; only the first three dots are drawn, and the row dims for past days.
            Row(
                modifier = Modifier.heightIn(min = 5.dp).alpha(if (isPast) 0.5f else 1f),
                horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                day.dots.take(3).forEach { kind ->
                    Box(
                        Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(CalendarPalette.dot(kind)),
                    )
                }
            }
        }
        // Drawn after the column inside the Box, so the azure today marker sits on top in the
        // top-right corner.
        if (isToday) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(BkColor.azure),
            )
        }
    }
}
