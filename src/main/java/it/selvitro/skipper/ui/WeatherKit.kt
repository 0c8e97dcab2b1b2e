/*
 * Turns nullable weather data into icons, Italian labels and one-line summaries, and draws them in
 * WeatherStrip. The plain helpers format values and build the text that WeatherStrip shows.
 * assessmentLabel and assessmentTone handle the same assessment strings so that AssessmentPill's
 * text and colour agree. weatherHourAt and currentHourKey together pick the hour of data that sets
 * the strip's sky icon.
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
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Dehaze
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.WeatherSummary
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Piccoli elementi condivisi di presentazione meteo: icone, etichette e righe
 * di riepilogo formattate.
 */

internal fun weatherIconFor(code: Int?): ImageVector = when {
    // Branches are tested top to bottom and the code ranges do not overlap. Any code not listed,
    // and a null code, gets the same Cloud icon as code 3.
    code == 0 -> Icons.Filled.WbSunny
    code == 1 || code == 2 -> Icons.Filled.WbCloudy
    code == 3 -> Icons.Filled.Cloud
    code == 45 || code == 48 -> Icons.Filled.Dehaze
    code in 51..67 || code in 80..82 -> Icons.Filled.WaterDrop
    code in 71..77 || code == 85 || code == 86 -> Icons.Filled.AcUnit
    code in 95..99 -> Icons.Filled.Thunderstorm
    else -> Icons.Filled.Cloud
}

/**
 * The keys must match assessmentLabel's keys exactly, because AssessmentPill takes its colour from
 * here and its text from there.
 */
internal fun assessmentTone(assessment: String?): BkChipTone = when (assessment) {
    "buono" -> BkChipTone.Ok
    "moderato" -> BkChipTone.Amber
    "sconsigliato" -> BkChipTone.Danger
    else -> BkChipTone.Neutral
}

/**
 * A null result means an unknown assessment, and AssessmentPill then draws no chip.
 */
internal fun assessmentLabel(assessment: String?): String? = when (assessment) {
    "buono" -> "Mare buono"
    "moderato" -> "Mare moderato"
    "sconsigliato" -> "Sconsigliato"
    else -> null
}

/**
 * Rounds to the nearest whole knot, so 12.6 gives "13 kn". A null input gives null, so the caller
 * skips that part.
 */
internal fun knLabel(kn: Double?): String? = kn?.let { "${it.roundToInt()} kn" }

/**
 * Locale.ITALIAN uses a decimal comma, so 1.24 is shown as "1,2 m".
 */
internal fun waveLabel(w: Double?): String? =
    w?.let { String.format(Locale.ITALIAN, "%.1f m", it) }

/** Riga "Vento X · raffiche Y · Onda Z" di un riassunto (vuota se non disponibile). */
internal fun weatherSummaryLine(summary: WeatherSummary?): String {
    // Each part is added only when its value is present. For example, wind 12.6, gusts 18.4 and
    // waves 1.24 give "Vento 13 kn · raffiche 18 · Onda 1,2 m". The gust value has no unit. A null
    // summary gives an empty string.
    val parts = mutableListOf<String>()
    knLabel(summary?.windMaxKn)?.let { parts += "Vento $it" }
    summary?.gustMaxKn?.let { parts += "raffiche ${it.roundToInt()}" }
    waveLabel(summary?.waveMaxM)?.let { parts += "Onda $it" }
    return parts.joinToString(" · ")
}

/** Riga compatta dati di una singola ora. */
internal fun weatherHourLine(h: WeatherHour?): String {
    val parts = mutableListOf<String>()
    knLabel(h?.windKn)?.let { parts += "Vento $it" }
    waveLabel(h?.waveM)?.let { parts += "Onda $it" }
    return parts.joinToString(" · ")
}

/** Prima ora meteo il cui orario inizia con l'ora di "HH:MM" (o null se assente). */
internal fun weatherHourAt(hours: List<WeatherHour>, hhmm: String?): WeatherHour? {
    // Only the first two characters of hhmm are used, so "07:30" and "07:00" both match any hour
    // whose time starts with "07". A null time never matches because of the == true check.
    if (hhmm == null || hhmm.length < 2) return null
    val hh = hhmm.substring(0, 2)
    return hours.firstOrNull { h -> h.time?.startsWith(hh) == true }
}

/**
 * Chip colorato valutazione mare (reso solo se la valutazione è nota).
 */
@Composable
internal fun AssessmentPill(assessment: String?, modifier: Modifier = Modifier) {
    val label = assessmentLabel(assessment) ?: return
    BkChip(label, modifier, assessmentTone(assessment))
}

/**
 * Out-of-range hours are clamped, so 25 gives "23:00" and -1 gives "00:00".
 */
internal fun currentHourKey(hour24: Int): String = "%02d:00".format(Locale.ROOT, hour24.coerceIn(0, 23))

internal const val WEATHER_UNAVAILABLE = "Meteo non disponibile"

/**
 * Striscia meteo: icona del cielo all'ora attuale (o a mezzogiorno se manca), nome
 * mare e chip di valutazione su una riga, riepilogo numerico sotto. Senza dati mostra
 * un placeholder se il caricamento è fallito, altrimenti nulla.
 */
@Composable
fun WeatherStrip(day: WeatherDay?, failed: Boolean, modifier: Modifier = Modifier) {
    // Draws nothing while no day is loaded and loading has not failed. A null day with failed set
    // shows the placeholder branch.
    if (day == null && !failed) return
    val shape = RoundedCornerShape(BkRadius.tile)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (day == null) BkColor.fieldBg else BkColor.card, shape)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (day == null) {
            Icon(Icons.Filled.CloudOff, contentDescription = null, tint = BkColor.faint,
                modifier = Modifier.size(16.dp))
            Text(
                WEATHER_UNAVAILABLE,
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        } else {
            // The current hour is read in SKIPPER_ROME_ZONE, not the device zone, so it matches
            // the forecast's hour keys.
            val nowHour = ZonedDateTime.now(SKIPPER_ROME_ZONE).hour
            // If the current hour has no entry, the noon entry is used. If neither exists, nowWx
            // is null and the icon falls back to Cloud.
            val nowWx = weatherHourAt(day.hours, currentHourKey(nowHour))
                ?: weatherHourAt(day.hours, "12:00")
            Icon(weatherIconFor(nowWx?.weatherCode), contentDescription = null,
                tint = BkColor.azure, modifier = Modifier.size(22.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BkLabel(
                        "Meteo · ${day.spotName?.takeIf { it.isNotBlank() } ?: "in mare"}",
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    AssessmentPill(day.summary?.assessment)
                }
                Text(
                    weatherSummaryLine(day.summary).ifEmpty { WEATHER_UNAVAILABLE },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}
