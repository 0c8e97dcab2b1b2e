/*
 * Top-level helpers for the skipper screens: they parse euro amounts and loosely typed times, and
 * build Italian labels for external services, months, days, site bookings and boat prices.
 * Locations are turned into URL-style slugs and back. Every function is pure except
 * currentMonthKey, which reads the clock in SKIPPER_ROME_ZONE, and no function shares state with
 * another. Bad input gives null, or the input unchanged, and never an exception.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BkBookingService
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.ExtService
import java.text.Normalizer
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used by both currentMonthKey and shiftMonth, so a key made by one always parses in the other: a
 * four-digit year, a dash, then a two-digit month.
 */
private val MONTH_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM")

/** Il fuso dei giorni dell'operatore: le date di servizio sono date di Roma. */
val SKIPPER_ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")

// ─────────────────────────────────────────────────────────────────────────────
// Formattazione numero: accetta sia 11500,00 (it-IT) sia 11,500.00 (en-US).
// ─────────────────────────────────────────────────────────────────────────────
fun parseEuro(raw: String): Double? {
    // Only ordinary spaces are stripped, so "11 500" becomes "11500" before the separators are
    // examined.
    var s = raw.trim().replace(" ", "")
    if (s.isEmpty()) return null
    val lastComma = s.lastIndexOf(',')
    val lastDot = s.lastIndexOf('.')
    s = when {
        // The rightmost separator is the decimal one. For "11.500,00" the comma is rightmost, so
        // dots are dropped and the comma becomes a point, giving 11500.0. For "11,500.00" the
        // commas are dropped.
        lastComma >= 0 && lastDot >= 0 ->
            // entrambi: il separatore decimale è il più a destra
            if (lastComma > lastDot) s.replace(".", "").replace(',', '.')
            else s.replace(",", "")
        lastComma >= 0 -> s.replace(',', '.')          // solo virgola ⇒ decimale
        lastDot >= 0 -> {
            // solo punto: migliaia se più punti o 3 cifre dopo l'ultimo, altrimenti decimale
            val dotCount = s.count { it == '.' }
            val after = s.length - lastDot - 1
            // "11.500" has three digits after its only dot, so it reads as 11500. "12.50" stays
            // decimal, giving 12.5. "1.234.567" has several dots, so it reads as 1234567.
            if (dotCount > 1 || after == 3) s.replace(".", "") else s
        }
        else -> s
    }
    // Anything that is still not a plain number, such as letters or stray symbols, yields null.
    return s.toDoubleOrNull()
}

// ─────────────────────────────────────────────────────────────────────────────
// Helper blocco Esterno
// ─────────────────────────────────────────────────────────────────────────────
fun extKindLabel(kind: String): String = when (kind) {
    "tour" -> "Tour"
    "charter" -> "Privata"
    "transfer" -> "Transfer"
    else -> "Servizio"
}

/** Nome esperienza (tour) o setup (privata). Fallback: tipo servizio. */
fun extTitle(s: ExtService): String {
    // The charter label needs both the kind "charter" and a format label. Otherwise a non-empty
    // tour name is used, and failing that the generic kind label.
    val base = when {
        s.kind == "charter" && s.charterFormatLabel != null -> "Privata · ${s.charterFormatLabel}"
        !s.tourName.isNullOrEmpty() -> s.tourName!!
        else -> extKindLabel(s.kind)
    }
    // The boat name takes precedence, so the external operator appears only when no boat is set.
    // At most one suffix is ever added.
    return when {
        s.boatName != null -> "$base · ${s.boatName}"
        s.externalOperatorName != null -> "$base · fuori · ${s.externalOperatorName}"
        else -> base
    }
}

/**
 * A null supplier means the service was sold directly.
 */
fun extChannelLabel(s: ExtService): String = s.supplierName ?: "Diretto"

fun currentMonthKey(): String =
    YearMonth.now(SKIPPER_ROME_ZONE).format(MONTH_FORMAT)

/**
 * delta may be negative, and years roll over, so a December key with delta 1 gives January of the
 * next year. An unparsable key is returned unchanged.
 */
fun shiftMonth(key: String, delta: Int): String =
    runCatching { YearMonth.parse(key, MONTH_FORMAT).plusMonths(delta.toLong()).format(MONTH_FORMAT) }
        .getOrDefault(key)

/**
 * A null count means the number is not known, so the generic list of accounting tasks is shown
 * instead.
 */
fun accountingTodoLine(externalCount: Int?): String = when (externalCount) {
    null -> "incassi, fornitori, operatori esterni"
    0 -> "nessun servizio esterno oggi"
    1 -> "1 servizio esterno oggi"
    else -> "$externalCount servizi esterni oggi"
}

/**
 * The external count appears only as a suffix and is ignored when count is 0.
 */
fun monthCountLine(count: Int, extCount: Int): String = when {
    count == 0 -> "nessun servizio"
    count == 1 -> "1 servizio" + if (extCount > 0) " · 1 esterno" else ""
    else -> "$count servizi" + when {
        extCount == 0 -> ""
        extCount == 1 -> " · 1 esterno"
        else -> " · $extCount esterni"
    }
}

/**
 * Only ISO yyyy-MM-dd is accepted. Any other string is shown as it was given.
 */
fun extDayLabel(iso: String): String = try {
    LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
} catch (_: Throwable) { iso }

// ─────────────────────────────────────────────────────────────────────────────
// Orario flessibile:
//   "11"→11:00 · "1130"→11:30 · "15.30"/"15:30"→15:30 · "1545a"→15:45.
// Mai un errore: se non è leggibile con certezza torna null (opzionale).
// ─────────────────────────────────────────────────────────────────────────────
fun normalizeTime(raw: String): String? {
    // Used only when no separator is present. For example, "1545a" keeps "1545", which becomes
    // 15:45.
    val digits = raw.trim().replace(Regex("[^0-9]"), "")
    val (h, m) = when {
        // The input is split at the first ':', '.', ',' or 'h'. An empty or missing minute part
        // counts as 0, so "9h" gives 09:00. An hour that is not a number returns null.
        raw.trim().contains(Regex("[:.,h]")) -> {
            val parts = raw.trim().split(Regex("[:.,h]"), limit = 2)
            val hh = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
            val mm = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
            hh to mm
        }
        // "1130" splits into 11 and 30.
        digits.length == 4 -> digits.substring(0, 2).toInt() to digits.substring(2).toInt()
        digits.length in 1..2 -> digits.toInt() to 0
        // Three digits mean a one-digit hour, so "930" gives 09:30.
        digits.length == 3 -> digits.substring(0, 1).toInt() to digits.substring(1).toInt()
        else -> return null
    }
    // "2460" parses to minute 60 and is rejected here, as is any hour above 23.
    if (h !in 0..23 || m !in 0..59) return null
    return "%02d:%02d".format(Locale.ROOT, h, m)
}

/** Suggerisce il format privata in base all'ora di partenza. */
fun charterFormatForHour(hour: Int): String = when {
    // The boundaries are exclusive. Hour 10 gives half_day_am, 13 gives half_day_pm and 17 gives
    // sunset.
    hour < 10 -> "full_day"
    hour < 13 -> "half_day_am"
    hour < 17 -> "half_day_pm"
    else -> "sunset"
}

/** Slot orario (indice di 30 min dalla mezzanotte) come "HH:MM". */
fun slotLabel(slot: Int): String = "%02d:%02d".format(Locale.ROOT, (slot / 2) % 24, (slot % 2) * 30)

/**
 * Slug della località: minuscolo, senza accenti, separatori "-", al massimo 60
 * caratteri; null se non resta nulla.
 */
fun locationSlug(text: String): String? {
    // NFD splits each accented letter into a base letter plus combining marks, which \p{M} then
    // removes, so "Città" becomes "citta".
    val base = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
    // Each run of other characters becomes a single dash, and edge dashes are trimmed before the
    // 60-character cut.
    return base.replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).ifEmpty { null }
}

/** Etichetta leggibile da uno slug di località ("porto-rotondo" → "Porto Rotondo"). */
fun locationLabelFromSlug(slug: String?): String? {
    if (slug.isNullOrEmpty()) return null
    // Only the first letter of each word is capitalised. Accents removed by locationSlug are not
    // restored.
    return slug.split("-").joinToString(" ") { w ->
        w.replaceFirstChar { it.uppercase() }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Prenotazioni sito
// ─────────────────────────────────────────────────────────────────────────────

/** Giorno del servizio cliente da una chiave "yyyy-MM-dd…", altrimenti null. */
fun bkServiceDayLabel(key: String?): String? = runCatching {
    // take(10) keeps the date part of longer keys. A null key becomes empty, so the parse fails
    // and runCatching yields null.
    val day = LocalDate.parse(key.orEmpty().take(10))
    day.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ITALIAN))
        .replaceFirstChar { it.uppercase() }
}.getOrNull()

/** Scheda "Servizio scelto" della prenotazione: solo ciò che è noto davvero. */
fun bkServiceRows(s: BkBookingService): List<Pair<String, String>> = buildList {
    // Day, boat, pickup and dropoff rows appear only when known. Orario always appears, with a
    // placeholder when no time is set.
    bkServiceDayLabel(s.date)?.let { add("Giorno" to it) }
    add("Orario" to (s.time ?: "Da definire"))
    // This row is always added. When both title and formatLabel are null, its value is an empty
    // string.
    add("Servizio" to listOfNotNull(s.title, s.formatLabel).joinToString(" · "))
    s.boatName?.let { add("Barca" to it) }
    s.pickup?.let { add("Imbarco" to it) }
    s.dropoff?.let { add("Sbarco" to it) }
    if (s.extras.isNotEmpty()) add("Extra" to s.extras.joinToString(", "))
}

/** La chat col cliente è disponibile solo per prenotazioni del sito con chat attiva. */
fun bkChatAvailable(b: DepartureBooking): Boolean = !b.isExternal && b.chat?.available == true

/** Note evidenziabili solo se aggiungono qualcosa alla scheda servizio. */
fun bkExtraNotes(b: DepartureBooking): String? {
    val n = b.notes?.trim().orEmpty()
    if (n.isEmpty()) return null
    // Notes that merely repeat the service description are dropped so the card does not show them
    // twice.
    if (n == b.service?.description) return null
    return n
}

/** Riga di stato del saldo a bordo (null = importo non disponibile). */
fun bkDueLine(netDue: Double?, collected: Boolean): String = when {
    // A collected balance wins over any amount.
    collected -> "Saldo incassato"
    netDue == null -> "Importo non disponibile"
    // A zero or negative net due means nothing is left to collect on board.
    netDue > 0 -> "Saldo a bordo ${euro(netDue)}"
    else -> "Niente da incassare a bordo"
}

/** Prezzi della barca per formato: solo quelli noti e positivi. */
fun fleetPriceRows(full: Double?, half: Double?, sunset: Double?): List<Pair<String, String>> =
    buildList {
        // Null, zero or negative prices are left out, so the list may be empty.
        if (full != null && full > 0) add("Giornata" to euro(full))
        if (half != null && half > 0) add("Mezza" to euro(half))
        if (sunset != null && sunset > 0) add("Tramonto" to euro(sunset))
    }

/** Aggiunge "guestLocale" alla mappa solo se la lingua è nota. */
fun Map<String, Any?>.withGuestLocale(locale: String?): Map<String, Any?> =
    if (locale == null) this else this + ("guestLocale" to locale)
