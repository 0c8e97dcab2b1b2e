package it.selvitro.skipper.ui

/**
 * Wind, gust and wave readings with an optional sea state and a
 * sparkline series, as shown by the weather instruments.
 */
data class WeatherInstruments(
    val wind: String,
    val gusts: String?,
    val wave: String,
    val sea: SeaState?,
    val sparkline: List<Double>,
)
