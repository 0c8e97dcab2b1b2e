/*
 * Builds the Italian display strings of the calendar view from dates and outing data. Every
 * function is a pure transformation of its arguments, except romeToday, which reads the clock in
 * the Europe/Rome zone. CalendarState.goMonth uses shiftMonth to move between months.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.CalendarWeather
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Testo della vista calendario: titoli di giorno, meteo, importi, righe di dettaglio e mesi.
 */
object CalendarText {

  private val rome: ZoneId = SKIPPER_ROME_ZONE

  /** "Sabato 20 giugno" da una data YYYY-MM-DD; se la data non si legge torna la chiave com'è. */
  fun dayTitle(key: String): String {
    // An unparsable key does not throw, because runCatching turns the failure into null.
    val d = runCatching { LocalDate.parse(key) }.getOrNull() ?: return key // YYYY-MM-DD dal server
    val giorno = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ITALIAN)
    val mese = d.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN)
    // Italian weekday names come back in lowercase, so only the first letter is capitalised.
    return "$giorno ${d.dayOfMonth} $mese".replaceFirstChar { it.titlecase(Locale.ITALIAN) }
  }

  /** "18 kn · mare 2" — la riga di meteo del giorno. */
  fun weatherLine(w: CalendarWeather): String = "${w.wind} kn · mare ${w.sea}"

  /**
   * L'importo del riquadro: per un posto, i posti venduti; altrimenti il netto in euro arrotondato,
   * con il punto a separare le migliaia, e "" se il netto non è positivo.
   */
  fun amount(o: CalendarOuting): String =
    if (o.kind == "seat") {
      // Falls back to the guest count when the outing has no seat data.
      val sold = o.seats?.sold ?: o.guests
      "$sold ${if (sold == 1) "posto" else "posti"}"
    } else {
      // Zero or negative amounts produce an empty string rather than "0 €".
      if (o.amountNet <= 0.0) {
        ""
      } else {
        // Groups digits from the right, so 12345.6 rounds to 12346, reverses to "64321", chunks to
        // "643" and "21", joins as "643.21" and reverses back to "12.346".
        val euro = Math.round(o.amountNet).toString()
          .reversed().chunked(3).joinToString(".").reversed()
        "$euro €"
      }
    }

  /**
   * "Uscita mattina spezzata · 4 persone · imbarco 9:30" — la seconda riga della scheda. Un pezzo per
   * dato, vuoti saltati. Una scheda posto mostra i posti venduti e la partenza invece di formato e
   * persone.
   */
  fun meta(o: CalendarOuting): String {
    val parts = mutableListOf<String>()
    if (o.kind == "seat") {
      // Appears only when seat data exists, and then shows both the sold and total counts.
      o.seats?.let { parts += "Posti venduti ${it.sold} di ${it.total}" }
      o.pickup?.takeIf { it.isNotEmpty() }?.let { parts += "partenza $it" }
    } else {
      o.formatLabel?.takeIf { it.isNotEmpty() }?.let { parts += it }
      if (o.guests > 0) parts += "${o.guests} ${if (o.guests == 1) "persona" else "persone"}"
      o.pickup?.takeIf { it.isNotEmpty() }?.let { parts += "imbarco $it" }
    }
    return parts.joinToString(" · ")
  }

  /** "YYYY-MM" spostato di [by] mesi. */
  fun shiftMonth(month: String, by: Int): String {
    // Input that does not split into two numbers is returned unchanged.
    val parts = month.split("-").mapNotNull { it.toIntOrNull() }
    if (parts.size != 2) return month
    // Counts months on a single scale: "0010-12" shifted by 1 gives 10*12+11+1 = 132, which
    // formats as year 11, month 1, so the year rolls over.
    val total = parts[0] * 12 + (parts[1] - 1) + by
    return "%04d-%02d".format(Locale.ROOT, total / 12, total % 12 + 1)
  }

  /** La data di oggi a Roma, YYYY-MM-DD. */
  fun romeToday(): String = LocalDate.now(rome).toString()
}
