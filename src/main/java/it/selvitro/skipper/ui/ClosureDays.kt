/*
 * Turns YYYY-MM-DD day strings into day counts, short and spoken labels, and UTC milliseconds for
 * the system date picker, and turns those milliseconds back into day strings. Every conversion
 * from a string goes through parse, so an unreadable string gives null, zero or the raw text
 * instead of throwing.
 */
package it.selvitro.skipper.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Date nel formato YYYY-MM-DD, sempre giorni interi. */
object ClosureDays {

    /**
     * Indexed by monthValue - 1, so January maps to the first entry.
     */
    private val MONTHS_SHORT = listOf(
        "gen", "feb", "mar", "apr", "mag", "giu",
        "lug", "ago", "set", "ott", "nov", "dic",
    )
    private val MONTHS_LONG = listOf(
        "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
        "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre",
    )

    /** Massimo numero di giorni di una chiusura. */
    const val MAX_RANGE = 400

    /**
     * Requires exactly ten characters before ISO parsing, and any parse exception becomes null.
     */
    fun parse(day: String): LocalDate? =
        if (day.length != 10) null
        else runCatching { LocalDate.parse(day) }.getOrNull()

    fun isValid(day: String): Boolean = parse(day) != null

    /** Giorni coperti, estremi inclusi. Zero se una data non è
     *  valida o se «al» viene prima di «dal». */
    fun count(from: String, to: String): Int {
        val f = parse(from) ?: return 0
        val t = parse(to) ?: return 0
        if (t < f) return 0
        // The count includes both ends: 2026-03-01 to 2026-03-03 gives 2 + 1 = 3.
        return (t.toEpochDay() - f.toEpochDay()).toInt() + 1
    }

    /** "3 mar 2026" — etichetta corta della chiusura in lista. */
    fun display(day: String): String? = parse(day)?.let {
        "${it.dayOfMonth} ${MONTHS_SHORT[it.monthValue - 1]} ${it.year}"
    }

    /** Stessa data per lo screen reader, con il mese per esteso.
     *  Se la data non è leggibile torna il testo così com'è. */
    fun spoken(day: String): String =
        parse(day)?.let { "${it.dayOfMonth} ${MONTHS_LONG[it.monthValue - 1]} ${it.year}" }
            ?: day

    /** Per il selettore del sistema, che ragiona in millisecondi UTC. */
    fun toMillis(day: String): Long? =
        parse(day)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()

    /**
     * Reads the instant in UTC, the same zone toMillis uses, so a round trip gives back the same
     * day whatever the device time zone.
     */
    fun fromMillis(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
}
