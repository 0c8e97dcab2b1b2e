/*
 * Fetches one day of marine weather for today's date in the Rome zone and shows it as a summary
 * card plus an hour-by-hour timeline. Two pieces of remembered state drive the screen: a launched
 * effect fills them once, and the `when` branch reads them to choose between a spinner, an empty
 * state or the data. Each timeline row looks up its hour label in the day's hour list and formats
 * wind, gust and wave values through shared label helpers. A missing value shows as a dash, so a
 * partly filled forecast still draws every row. WeatherStat draws the three equal tiles in the
 * summary card.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherDay

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Marine day conditions timeline. */
@Composable
fun WeatherScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(dark = true)
    // Null means either "not fetched yet" or "fetch failed"; isLoading is what tells the two
    // apart.
    var weather by remember { mutableStateOf<WeatherDay?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, the effect runs once each time the screen enters composition and not on
    // recomposition, so there is no automatic retry while the screen stays open. runCatching with
    // getOrNull turns any thrown error into a null day, which leads to the empty state.
    LaunchedEffect(Unit) {
        weather = runCatching {
            // ISO_LOCAL_DATE sends the date as zero-padded year-month-day text, taken in the Rome
            // zone rather than the device zone, so the requested day matches the hours highlighted
            // below.
            api.weather(LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE))
        }.getOrNull()
        // This is set after the assignment whether or not the call succeeded, so the screen always
        // leaves the spinner once the request ends.
        isLoading = false
    }

    // The top inset pads the whole column, while the bottom inset is added only to the scrolling
    // content so the last hour row can scroll clear of the navigation bar.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(
        Modifier.fillMaxSize().background(BkColor.screen).padding(top = top),
    ) {
        BkAppBar(
            title = "Meteo Mare",
            onBack = onBack,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        )
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        // Branch order matters: loading is checked first, because weather is also null during
        // loading and would otherwise show the empty state.
        when {
            isLoading -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = BkColor.azure)
            }

            weather == null -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                BkEmptyState(
                    icon = Icons.Filled.CloudOff,
                    title = "Meteo non disponibile",
                    message = "Riprova tra poco: le condizioni tornano appena il servizio risponde.",
                )
            }

            else -> {
                // A delegated var cannot be smart-cast, so the assertion is used here; the
                // previous branch has already excluded null.
                val day = weather!!
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + bottom),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    BkCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    // ifBlank covers an empty or whitespace name and the elvis
                                    // covers a null one, so both cases show "In mare".
                                    BkLabel(day.spotName?.ifBlank { "In mare" } ?: "In mare")
                                    // A missing date is handed to humanDate as an empty string
                                    // rather than skipped.
                                    Text(
                                        humanDate(day.date ?: ""),
                                        style = TextStyle(
                                            color = BkColor.muted,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        ),
                                    )
                                }
                                AssessmentPill(day.summary?.assessment)
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each tile takes weight 1f, so the three share the row width
                                // equally; a null from a label helper becomes an em dash.
                                WeatherStat("Vento max", knLabel(day.summary?.windMaxKn) ?: "—", Modifier.weight(1f))
                                WeatherStat("Raffiche", knLabel(day.summary?.gustMaxKn) ?: "—", Modifier.weight(1f))
                                WeatherStat("Onda max", waveLabel(day.summary?.waveMaxM) ?: "—", Modifier.weight(1f))
                            }
                        }
                    }

                    BkCard(Modifier.fillMaxWidth(), 10.dp) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            BkLabel(
                                "Le ore di mare",
                                Modifier.padding(start = 6.dp, top = 4.dp, bottom = 4.dp),
                            )
                            // One row per hour from 05:00 to 21:00; the current hour is highlighted.
                            val currentHour = ZonedDateTime.now(SKIPPER_ROME_ZONE).hour
                            // The range is inclusive, which gives 17 rows from 05:00 to 21:00. If
                            // the current Rome hour falls outside it (for example 23), no row is
                            // highlighted.
                            for (h in 5..21) {
                                // For example, h = 5 gives "05:00". The same text is used both as
                                // the row label and as the lookup key, so an hour matches only if
                                // the data uses this zero-padded form, in ASCII digits whatever the
                                // device's locale.
                                val hourLabel = String.format(Locale.ROOT, "%02d:00", h)
                                // hw is null when no entry matches the label. The row is still
                                // drawn, with dashes and a faded icon.
                                val hw = weatherHourAt(day.hours, hourLabel)
                                val isNow = h == currentHour
                                val weight = if (isNow) FontWeight.Black else FontWeight.Bold
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(
                                            if (isNow) BkColor.azure.copy(alpha = 0.08f) else Color.Transparent,
                                            RoundedCornerShape(8.dp),
                                        )
                                        .padding(horizontal = 6.dp, vertical = 7.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        hourLabel,
                                        style = BkType.numberStyle(13.sp, weight)
                                            .copy(color = if (isNow) BkColor.azure2 else BkColor.muted),
                                    )
                                    // The icon is decorative (null description). Its tint shows
                                    // whether data exists for the hour, since a null code still
                                    // yields some icon.
                                    Icon(
                                        weatherIconFor(hw?.weatherCode),
                                        null,
                                        modifier = Modifier.size(15.dp),
                                        tint = if (hw != null) BkColor.azure else BkColor.faint.copy(alpha = 0.5f),
                                    )
                                    // The fixed 52dp width keeps the gust column starting at the
                                    // same x position on every row.
                                    Text(
                                        knLabel(hw?.windKn) ?: "—",
                                        Modifier.width(52.dp),
                                        style = TextStyle(
                                            color = BkColor.ink,
                                            fontSize = 13.sp,
                                            fontWeight = weight,
                                        ),
                                    )
                                    // The unit suffix is stripped because the wind column already
                                    // shows it; for example, a label of "18 kn" becomes "raff.
                                    // 18". When the gust is null, the cell is an empty string, not
                                    // a dash.
                                    Text(
                                        hw?.gustKn?.let { "raff. ${knLabel(it)?.removeSuffix(" kn")}" } ?: "",
                                        Modifier.weight(1f),
                                        style = TextStyle(
                                            color = BkColor.muted,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        ),
                                    )
                                    // The wave value keeps the row's emphasis weight but stays
                                    // teal even on the current hour, unlike the hour label.
                                    Text(
                                        waveLabel(hw?.waveM) ?: "—",
                                        style = BkType.numberStyle(12.5.sp, weight)
                                            .copy(color = BkColor.teal),
                                    )
                                }
                            }
                            // Adds a little space below the last hour row inside the card.
                            Spacer(Modifier.size(2.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one summary tile with a small label above a numeric value. The caller's modifier is
 * applied before the background and padding, so a weight passed in sets the tile's outer width and
 * the fill covers the whole tile.
 */
@Composable
private fun WeatherStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(BkColor.fieldBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        BkLabel(label)
        Text(value, style = BkType.numberStyle(15.sp).copy(color = BkColor.ink))
    }
}
