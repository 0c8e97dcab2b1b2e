package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Una riga oraria per il grafico meteo.
 */
@Serializable
data class WeatherHour(
    val time: String? = null,
    /** Codice meteo. */
    val weatherCode: Int? = null,
    /** Intensità vento in nodi. */
    val windKn: Double? = null,
    /** Raffica in nodi. */
    val gustKn: Double? = null,
    /** Direzione vento in gradi. */
    val windDeg: Int? = null,
    /** Altezza onda in metri. */
    val waveM: Double? = null,
    /** Periodo onda in secondi. */
    val wavePeriodS: Double? = null,
    /** Direzione onde in gradi. */
    val waveDeg: Int? = null,
)
