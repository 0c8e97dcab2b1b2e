/*
 * Renders the detail panel for one calendar day from a month response. It reads the day record,
 * that day's outings and whether the date is past, then stacks a header row, one card per outing
 * and a conditional bottom block. Every user action is passed up through a callback that receives
 * this panel's dateKey or the tapped outing, so the caller owns navigation and state changes. The
 * busy flag and isPast are only forwarded to the free box.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi

// Lays out a day's title, weather, hours pill, outings and either the free box or an empty note.
@Composable private fun DayPanel(
    api: SkipperApi,
    response: CalendarMonthResponse,
    dateKey: String,
    busy: Boolean,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenHoursFor: (String) -> Unit,
    onNewFor: (String) -> Unit,
    onToggleFor: (Boolean, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All three lookups use the same dateKey, so the header, cards and bottom block always
    // describe one day; they are recomputed on every recomposition.
    val day = response.day(dateKey); val list = response.outingsOn(dateKey); val isPast = response.isPast(dateKey)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title column take the leftover row width, which keeps HoursPill
            // at its own size at the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    CalendarText.dayTitle(dateKey),
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                    modifier = Modifier.semantics { heading() },
                )
                // The weather row appears only when the day has weather. The icon has no content
                // description, so accessibility services read only the text line.
                day.weather?.let { weather ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Air,
                            contentDescription = null,
                            tint = BkColor.muted,
                            modifier = Modifier.size(13.dp),
                        )
                        Text(
                            CalendarText.weatherLine(weather),
                            style = TextStyle(
                                color = BkColor.muted,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }
            // The lambda captures dateKey, so a tap reports this panel's date rather than the
            // current selection.
            HoursPill({ onOpenHoursFor(dateKey) })
        }
        // key(outing.id) ties each card's composition state to its outing, so reordering or
        // removing outings does not hand one card's state to another.
        list.forEach { outing ->
            key(outing.id) { CalendarOutingCard(api, outing, { onOpenOuting(outing) }) }
        }
        // A note takes precedence and shows the free box even when outings exist. With no note and
        // no outings the empty text appears; with no note and, say, two outings, nothing follows
        // the cards.
        if (day.note != null) {
            // The two toggle lambdas differ only in the Boolean passed to onToggleFor, true then
            // false, in CalendarFreeBox's parameter order.
            CalendarFreeBox(
                day, isPast, busy,
                { onNewFor(dateKey) },
                { onToggleFor(true, dateKey) },
                { onToggleFor(false, dateKey) },
            )
        } else if (list.isEmpty()) {
            Text(
                "Nessuna uscita",
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.padding(vertical = 6.dp),
            )
        }
    }
}
