/*
 * Pure helpers that turn the Home screen's data (next and today's departures, the day's weather,
 * fleet and to-do counts) into Italian labels, chips and small value lists. They keep no state and
 * never read the clock. Callers pass the hour, ISO date strings and zero-padded "HH:mm" times, so
 * results depend only on the arguments. A few functions build on each other: `nextServiceLabel`
 * uses `nextServiceDay`, and `weatherInstruments` combines the current-hour row with `seaState`
 * and `waveSparkline`. Counts of zero or below are treated as "none" throughout.
 */
package it.selvitro.skipper.ui

import it.selvitro.core.design.BkChipTone
import it.selvitro.skipper.data.HomeFleetBoat
import it.selvitro.skipper.data.NextDeparture
import it.selvitro.skipper.data.TodayDeparture
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.WeatherSummary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** Saluto della Home, es. "Buongiorno · venerdì 24 apr". Pura: testabile senza orologio. */
internal fun greetingLine(hour: Int, dateLabel: String): String {
    // Only hours 18 and up give "Buonasera", so early-morning and midnight hours (0–5) still greet
    // with "Buongiorno"; hour 17 is the last "Buongiorno" of the afternoon.
    val part = if (hour >= 18) "Buonasera" else "Buongiorno"
    return "$part · $dateLabel"
}

/**
 * Riga meta dell'hero "prossima uscita": posti occupati/max per le partenze, formato charter e
 * barca, separati da " · ". Pura.
 */
internal fun heroMetaLine(next: NextDeparture): String = buildList {
    // Seats appear only for kind "departure" with a positive maximum. For example, 4 taken of 10
    // with boat "Aria" and no format gives "4/10 posti · Aria". Empty parts are skipped, so
    // separators never dangle, and a bare private trip can yield "".
    if (next.kind == "departure" && next.seatsMax > 0) add("${next.seatsTaken}/${next.seatsMax} posti")
    next.charterFormatLabel?.takeIf { it.isNotEmpty() }?.let { add(it) }
    next.boatName?.takeIf { it.isNotEmpty() }?.let { add(it) }
}.joinToString(" · ")

/**
 * Overline del riquadro hero: "Prossimo servizio · oggi · 09:00" / "· domani · 10:00".
 * Senza `date` si usa `today`; l'orario si omette se nullo o vuoto.
 */
internal fun nextServiceLabel(date: String?, slotTime: String?, today: String): String =
    listOf(
        "Prossimo servizio",
        nextServiceDay(date ?: today, today),
        slotTime?.takeIf { it.isNotEmpty() }
    ).filterNotNull().joinToString(" · ")

/**
 * `true` se va mostrato il riquadro hero della prossima uscita: c'è un'uscita, oppure
 * `nextScope == "upcoming"` basta a forzare il riquadro.
 */
internal fun showsNextCard(hasNext: Boolean, nextScope: String?): Boolean =
    hasNext || nextScope == "upcoming"

/** "oggi" / "domani" / "ven 1 mag" (con l'anno se diverso da quello di `today`, ISO `YYYY-MM-DD`).
 *  Fallback alla data grezza se il parsing fallisce. */
internal fun nextServiceDay(date: String, today: String): String {
    // The raw strings are compared before any parsing, so equal strings give "oggi" even when they
    // are not valid dates.
    if (date == today) return "oggi"
    // `take(10)` keeps only the date part of a value with a time suffix. If either string fails to
    // parse, the raw `date` is returned unchanged.
    val d = runCatching { LocalDate.parse(date.take(10)) }.getOrNull() ?: return date
    val t = runCatching { LocalDate.parse(today.take(10)) }.getOrNull() ?: return date
    // Only the following day gets a name; past days, including yesterday, fall through to the
    // formatted date.
    if (d == t.plusDays(1)) return "domani"
    // The year is appended only when it differs from today's year.
    val pattern = if (d.year == t.year) "EEE d MMM" else "EEE d MMM yyyy"
    // `replace` strips every dot, so the abbreviated Italian day and month names appear without
    // trailing periods.
    return d.format(DateTimeFormatter.ofPattern(pattern, Locale.ITALIAN)).replace(".", "")
}

/**
 * Foto dell'hero "prossima uscita": l'immagine della barca dell'uscita, cercata in flotta per nome
 * senza distinguere maiuscole e minuscole ([HomeFleetBoat.imageUrl]). `null` se l'uscita non ha un
 * nome barca ([NextDeparture.boatName] nullo o vuoto) o la barca non è in flotta.
 */
internal fun heroImageUrl(next: NextDeparture?, fleet: List<HomeFleetBoat>): String? {
    // `isNotBlank` also rejects a name made only of spaces.
    val boat = next?.boatName?.takeIf { it.isNotBlank() } ?: return null
    // When several boats share a name ignoring case, the first in fleet order wins.
    return fleet.firstOrNull { it.name.equals(boat, ignoreCase = true) }?.imageUrl
}

/** Titolo con conteggio della sezione "Oggi in mare". Pura, testabile. */
internal fun todaySectionLabel(count: Int): String = when {
    // Negative counts read the same as zero.
    count <= 0 -> "Oggi in mare · nessuna uscita"
    count == 1 -> "Oggi in mare · 1 uscita"
    else -> "Oggi in mare · $count uscite"
}

/** Indice dell'uscita "corrente" nella timeline: la prossima il cui slot inizia dalle [nowHHmm]
 *  in poi (gli HH:mm a zero padding si confrontano come stringhe); se sono già tutte passate,
 *  l'ultima. -1 solo con lista vuota. Pura, testabile. */
internal fun currentDepartureIndex(departures: List<TodayDeparture>, nowHHmm: String): Int {
    // -1 is returned only for an empty list; any non-empty list yields a valid index.
    if (departures.isEmpty()) return -1
    // This is the first match in list order, so it is the next slot only if the list is sorted by
    // time. Null slot times never match. With now "10:15" and slots "09:00", "10:30", the index is
    // 1; at "18:00" it falls back to the last index.
    val next = departures.indexOfFirst { it.slotTime != null && it.slotTime >= nowHHmm }
    return if (next >= 0) next else departures.lastIndex
}

/** Chip della timeline: per le partenze con posti "occupati/max", per le esterne la dicitura
 *  "esterna", altrimenti "privata". Pura, testabile. */
internal fun timelineBadge(departure: TodayDeparture): String = when {
    // A "departure" with `seatsMax` 0 drops through to "privata", not to a seat count.
    departure.kind == "departure" && departure.seatsMax > 0 ->
        "${departure.seatsTaken}/${departure.seatsMax}"
    // Any other kind, including null, is shown as "privata".
    departure.kind == "external" -> "esterna"
    else -> "privata"
}

/**
 * Etichetta compatta della barca per il chip della timeline "Oggi in mare".
 *
 * Con un nome di almeno due parole si prende l'ultima, se ha almeno 3 caratteri; altrimenti
 * resta l'intero nome ripulito dagli spazi. "—" se il nome è null o vuoto. Pura, testabile
 * senza Android (come [timelineBadge]).
 */
internal fun timelineBoatLabel(boatName: String?): String {
    // Trimming comes before the emptiness check, so a whitespace-only name also gives "—".
    val name = boatName?.trim()?.takeIf { it.isNotEmpty() } ?: return "—"
    // Splitting on runs of whitespace avoids empty words between repeated spaces.
    val words = name.split(Regex("\\s+"))
    // "Lady Anna" gives "Anna". "Mare Blu" keeps "Mare Blu" because "Blu" has exactly 3 characters
    // and passes. "Sole Re" stays whole because "Re" is too short.
    return if (words.size >= 2 && words.last().length >= 3) words.last() else name
}

/*
 * Strumenti meteo della Home: vento, raffiche, onda, stato del mare e mini-curva dell'onda.
 */

/** Stato del mare dall'onda (m): sotto 0,5 calmo, sotto 1,25 mosso, altrimenti agitato. */
internal fun seaStateFromWave(waveM: Double?): SeaState? = when {
    // Bounds go to the rougher state: exactly 0.5 m is Moderate and exactly 1.25 m is Rough.
    waveM == null -> null
    waveM < 0.5 -> SeaState.Calm
    waveM < 1.25 -> SeaState.Moderate
    else -> SeaState.Rough
}

/** Mappa assessment → stato del mare: preferiamo il giudizio del sommario all'onda grezza.
 *  Senza un assessment noto ricadiamo sull'onda dell'ora corrente se esiste, altrimenti
 *  sull'onda massima del giorno. */
internal fun seaState(summary: WeatherSummary?, waveNowM: Double?): SeaState? =
    when (summary?.assessment) {
        "sconsigliato" -> SeaState.Rough
        "moderato" -> SeaState.Moderate
        "buono" -> SeaState.Calm
        else -> seaStateFromWave(waveNowM ?: summary?.waveMaxM)
    }

/**
 * Costruisce gli strumenti dai dati grezzi del meteo del giorno. Vento, raffiche e onda
 * preferiscono l'ora corrente ai massimi del giorno; la mini-curva è l'onda nelle ore in arrivo
 * (o, a fine giornata, la coda dell'intera serie). Funzione pura, niente Android.
 */
internal fun weatherInstruments(weather: WeatherDay?, nowHour: Int): WeatherInstruments? {
    // With no weather for the day, the caller gets no instruments at all.
    if (weather == null) return null
    val hourNow = weatherHourAt(weather.hours, currentHourKey(nowHour))
    val summary = weather.summary
    // Each reading falls back on its own. An hour with wind but no wave still takes the wave from
    // the day's maximum on the line below.
    val kn = hourNow?.windKn ?: summary?.windMaxKn
    val gust = hourNow?.gustKn ?: summary?.gustMaxKn
    val wave = hourNow?.waveM ?: summary?.waveMaxM
    return WeatherInstruments(
        knLabel(kn) ?: "—",
        gust?.roundToInt()?.let { "raffiche $it" },
        waveLabel(wave) ?: "—",
        seaState(summary, hourNow?.waveM),
        waveSparkline(weather.hours, nowHour),
    )
}

/** Mini-curva mare di oggi: dall'ora corrente in poi, max [count] punti; se da lì in poi non ci
 *  sono onde, gli ultimi [count] valori dell'intera serie. Pura, testabile. */
internal fun waveSparkline(hours: List<WeatherHour>, nowHour: Int, count: Int = 6): List<Double> {
    val key = currentHourKey(nowHour)
    // Times are compared as strings with the hour key. A missing time becomes "", which sorts
    // below any non-empty key and so never counts as upcoming. Hours without a wave value are
    // dropped.
    val future = hours.filter { (it.time ?: "") >= key }.mapNotNull { it.waveM }
    // Late in the day, when no later hour has a wave, the last `count` waves of the whole series
    // are used instead, so the curve is empty only if no hour has a wave.
    return if (future.isNotEmpty()) future.take(count) else hours.mapNotNull { it.waveM }.takeLast(count)
}

/** Didascalia del meteo ("Meteo · <spot> · 16:20"); "in mare" se lo spot manca o è vuoto. */
internal fun weatherCaption(spotName: String?, nowHHmm: String): String =
    "Meteo · ${spotName?.takeIf { it.isNotBlank() } ?: "in mare"} · $nowHHmm"

/*
 * "Da fare" della Home: richieste in attesa, uscite da assegnare, partenze con posti liberi.
 */

/** Richieste in arrivo in attesa di risposta. */
internal fun requestsTodoLine(count: Int): String =
    if (count <= 0) "nessuna in attesa" else "$count in attesa · rispondi entro stasera"

/** Uscite ancora da assegnare. */
internal fun planningTodoLine(unassigned: Int): String = when {
    // Negative values also read as fully assigned.
    unassigned <= 0 -> "tutto assegnato"
    unassigned == 1 -> "1 uscita da assegnare"
    else -> "$unassigned uscite da assegnare"
}

/** Partenze con posti ancora liberi. */
internal fun departuresTodoLine(withSeats: Int): String = when {
    // Zero or negative counts read as nothing on sale.
    withSeats <= 0 -> "nessun posto libero in vendita"
    withSeats == 1 -> "1 partenza con posti liberi"
    else -> "$withSeats partenze con posti liberi"
}

/** Numero delle tre righe "Da fare" che hanno almeno un elemento. */
internal fun todoCount(openRequests: Int, unassigned: Int, departuresWithSeats: Int): Int =
    listOf(openRequests, unassigned, departuresWithSeats).count { it > 0 }

/** Titolo della sezione "La flotta · N barche". */
internal fun fleetSectionLabel(count: Int): String = when {
    // Negative counts read as an empty fleet.
    count <= 0 -> "La flotta · nessuna barca"
    count == 1 -> "La flotta · 1 barca"
    else -> "La flotta · $count barche"
}

/** Chip di stato di ogni barca della sezione flotta: `at_sea`/`maintenance` nominati, tutto il
 *  resto è in porto. Pura, testabile. */
internal fun fleetStatusChip(todayStatus: String?): Pair<String, BkChipTone> = when (todayStatus) {
    "at_sea" -> "In mare" to BkChipTone.Teal
    "maintenance" -> "Manutenzione" to BkChipTone.Muted
    else -> "In porto" to BkChipTone.Neutral
}

/** Posti della barca in forma leggibile ([HomeFleetBoat.maxGuests], 0 = non censiti → "—").
 *  Singolare/plurale come [departuresTodoLine]. */
internal fun seatsLabel(maxGuests: Int): String = when {
    // Zero or negative means the capacity is not recorded, shown as "—" rather than "0 posti".
    maxGuests <= 0 -> "—"
    maxGuests == 1 -> "1 posto"
    else -> "$maxGuests posti"
}

/** Riga-resoconto della tile "Catalogo" con il conteggio delle barche. Pura, testabile quanto
 *  fleetSectionLabel. */
internal fun catalogTileLine(boatsCount: Int): String = when {
    // Negative counts are treated like zero.
    boatsCount <= 0 -> "nessuna barca · tour e prezzi"
    boatsCount == 1 -> "1 barca · tour e prezzi"
    else -> "$boatsCount barche · tour e prezzi"
}
