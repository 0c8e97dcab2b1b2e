/*
 * Renders one calendar month as a rounded card with a header, Monday-first weekday labels, a grid
 * of days and a legend. State lives outside: the month data, the selected day and the loading flag
 * come in as parameters. Taps leave through callbacks, a date string for a day and a signed step
 * for month navigation. Each cell's flags come from helper calls on the response.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CalendarMonthResponse

// Draws the month card: its header with navigation buttons, the weekday labels and the grid of days.
@Composable
private fun MonthCard(
    response: CalendarMonthResponse,
    selectedDay: String?,
    loadingMonth: Boolean,
    onPickDay: (String) -> Unit,
    onMonthNav: (delta: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape serves clip, background and border, so fill and outline share the 20dp corners;
    // clipping before background keeps the fill inside the rounding.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier =
            modifier
                .clip(shape)
                .background(BkColor.card)
                .border(1.dp, BkColor.line, shape)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                response.monthLabel,
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
            )
            // The spinner shows next to the label only while loadingMonth is true; the current
            // grid stays drawn meanwhile.
            if (loadingMonth) {
                CircularProgressIndicator(Modifier.size(14.dp), color = BkColor.azure, strokeWidth = 2.dp)
            }
            // The weighted spacer takes all free width, pushing both buttons to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            // The buttons send a relative step, -1 or +1, not a target month, so the caller works
            // out which month to load.
            NavButton(Icons.Filled.ChevronLeft, "Mese precedente", "cal-prev") { onMonthNav(-1) }
            NavButton(Icons.Filled.ChevronRight, "Mese successivo", "cal-next") { onMonthNav(+1) }
        }
        Spacer(Modifier.size(2.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Labels run Monday to Sunday and each takes weight 1f like a day cell, so they line
            // up with the grid columns only if the grid also starts on Monday.
            listOf("LUN", "MAR", "MER", "GIO", "VEN", "SAB", "DOM").forEach { d ->
                Text(
                    d,
                    modifier = Modifier.weight(1f),
                    style =
                        TextStyle(
                            color = BkColor.faint,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.6.sp,
                        ),
                    textAlign = TextAlign.Center,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // chunked(7) cuts the flat grid into weeks; 42 dates give six rows of seven.
            response.grid.chunked(7).forEach { week ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Today and selection are plain string equality, so dates must share one
                    // format; a null selectedDay matches no cell.
                    week.forEach { date ->
                        DayCell(
                            text = date,
                            day = response.day(date),
                            inMonth = response.inMonth(date),
                            isToday = date == response.today,
                            isPast = response.isPast(date),
                            isSelected = date == selectedDay,
                            onClick = { onPickDay(date) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // The legend closes the card, 4dp below the last week.
        Legend(modifier = Modifier.padding(top = 4.dp))
    }
}
