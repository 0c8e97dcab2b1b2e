/*
 * Turns raw gara data (origin codes, ISO timestamps, slot and mode codes, typed amounts, status
 * and loss codes) into Italian UI text, countdowns and price checks, and holds no state. Most text
 * depends on Origin: from(card) or from(offer) works it out, and the wording then speaks either to
 * a structure or to a customer. Time functions take the current Instant as a parameter instead of
 * reading the clock, and parseInstant is the shared parser for server timestamps. A typed price
 * goes through parseNet, is checked against the gara cap by isAboveMax and listinoNet, and
 * netFieldText turns a number back into editable text.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.data.MyGaraOffer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Logica pura del tab Gare: testi, countdown e soglie.
 *
 * Due origini:
 *  - Partner: una struttura (hotel o agenzia) cerca una barca.
 *  - Customer: un cliente cerca una barca.
 */
object GareLogic {

    /** Da dove arriva la gara. */
    enum class Origin { Partner, Customer }

    /** Origine di una card. `partnerName` presente implica una gara di struttura. */
    fun origin(raw: String?, partnerName: String?): Origin = when (raw) {
        "customer" -> Origin.Customer
        "partner" -> Origin.Partner
        // Senza origine esplicita, un `partnerName` presente basta a riconoscere
        // una gara di struttura (la card porta gia' il nome): evita di mostrare
        // "Gara da cliente" per una gara che in realta' e' di struttura.
        else -> if (partnerName.isNullOrEmpty()) Origin.Customer else Origin.Partner
    }

    /**
     * Resolves a card's origin through origin(), so a card with no origin code but with a
     * non-empty partnerName counts as Partner.
     */
    fun from(card: GaraCard): Origin = origin(card.origin, card.partnerName)

    /**
     * Unlike the card rule, only the exact code "customer" gives Customer here. A null or unknown
     * origin on an offer always counts as Partner, whatever other fields it has.
     */
    fun from(offer: MyGaraOffer): Origin =
        if (offer.origin == "customer") Origin.Customer else Origin.Partner

    /** Etichetta secca dell'origine ("Gara da struttura" / "Gara da cliente"). */
    fun originLabel(card: GaraCard): String =
        if (from(card) == Origin.Partner) "Gara da struttura" else "Gara da cliente"

    /** Nome della struttura cercante, solo per le gare da struttura con un nome non vuoto. */
    fun title(card: GaraCard): String? {
        // Customer gare have no structure name to show, so headline falls back to the plain
        // origin label.
        if (from(card) != Origin.Partner) return null
        // A name made only of spaces trims to empty and gives null rather than a blank title.
        return card.partnerName?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Riga di intestazione della card: "Gara da struttura · nome" se la
     * struttura ha un nome, altrimenti solo l'etichetta d'origine.
     */
    fun headline(card: GaraCard): String {
        // With no usable name the headline is just "Gara da struttura" or "Gara da cliente", so no
        // dangling separator appears.
        val name = title(card) ?: return originLabel(card)
        return "Gara da struttura · $name"
    }

    /**
     * Intestazione della nota della richiesta: "Nota della struttura" per una
     * gara da struttura, "Nota del cliente" per una da cliente.
     **/
    fun noteLabel(origin: Origin): String =
        if (origin == Origin.Partner) "Nota della struttura" else "Nota del cliente"

    /** Nota in fondo al foglio di proposta, in base all'origine della gara. */
    fun sheetFootnote(origin: Origin): String =
        if (origin == Origin.Partner) {
            "Vedi solo il tuo netto: il prezzo per l'ospite e la parte della " +
                "struttura li calcola Marevia. Se la struttura sceglie la tua " +
                "barca e l'ospite paga l'acconto, ti arriva la prenotazione come sempre."
        } else {
            "Vedi solo il tuo netto: il prezzo per il cliente lo calcola Marevia. " +
                "Se il cliente sceglie la tua barca e paga l'acconto, ti arriva la " +
                "prenotazione come sempre."
        }

    /** Toast di conferma dell'invio della proposta, in base all'origine. */
    fun sentToast(origin: Origin): String =
        if (origin == Origin.Partner) "Proposta mandata alla struttura."
        else "Proposta mandata al cliente."

    /** Testo di conferma del rifiuto di una gara, in base all'origine. */
    fun declineMessage(origin: Origin): String =
        if (origin == Origin.Partner) {
            "La gara sparisce dalla lista e la struttura non vedrà le tue barche " +
                "per questa uscita."
        } else {
            "La gara sparisce dalla lista e il cliente non vedrà le tue barche " +
                "per questa uscita."
        }

    /** Titolo e sottotitolo della sezione, in base alle origini delle gare in lista. */
    fun sectionTitle(cards: List<GaraCard>): Pair<String, String> {
        // Counts partner cards with the same origin rule as the card header, so the section title
        // and the cards never disagree.
        val fromPartners = cards.count { from(it) == Origin.Partner }
        return when {
            // An empty list hits this branch first, because 0 partner cards equals a size of 0,
            // and it gets the structure title.
            fromPartners == cards.size ->
                "Gare da struttura" to
                    "Un hotel o un'agenzia cerca una barca: rispondi entro il tempo sulla card."
            // Only reached when the list is non-empty and has no partner cards. Mixed lists fall
            // through to the generic title.
            fromPartners == 0 ->
                "Gare da clienti" to
                    "Un cliente cerca una barca: rispondi entro il tempo sulla card."
            else ->
                "Gare aperte" to
                    "Strutture e clienti cercano una barca: rispondi entro il tempo sulla card."
        }
    }

    /**
     * Title shown together with lowPriceMessage.
     */
    const val LOW_PRICE_TITLE = "Prezzo molto basso"

    /**
     * Accepts both a UTC form ending in Z and a form with an explicit offset such as +02:00. Blank
     * input, or input that neither parser accepts, gives null instead of throwing.
     */
    fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
    }

    /** Differenza (server - telefono) stimata dal `server_now` della risposta. */
    fun clockSkewMillis(serverNow: String?, deviceNow: Instant): Long {
        // An unreadable server time gives a skew of 0, so callers keep the device clock unchanged.
        val server = parseInstant(serverNow) ?: return 0L
        // The result is server minus device: a positive value means the server is ahead of the
        // phone.
        return Duration.between(deviceNow, server).toMillis()
    }

    /** "MM:SS" oppure "H:MM:SS" mancanti del deadline, null se gia' scaduto. */
    fun countdown(deadline: Instant?, now: Instant): String? {
        if (deadline == null) return null
        // getSeconds drops the fraction, so 0.9 s left gives 0 and the countdown disappears rather
        // than showing 00:00.
        val total = Duration.between(now, deadline).seconds
        if (total <= 0) return null
        // For example, 3725 s gives h=1, m=2, s=5 and the text "1:02:05", while 125 s gives
        // "02:05". Locale.ROOT keeps ASCII digits on any device locale.
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }

    /** Vero negli ultimi 5 minuti prima del deadline. */
    fun isUrgent(deadline: Instant?, now: Instant): Boolean {
        if (deadline == null) return false
        val total = Duration.between(now, deadline).seconds
        // The range is inclusive: exactly 300 s left is urgent, 301 s is not, and an expired or
        // missing deadline is never urgent.
        return total in 1..300
    }

    /**
     * Unknown or null slot codes give null, so whenLine leaves the slot out instead of showing a
     * raw code.
     */
    fun slotLabel(slot: String?): String? = when (slot) {
        "full_day" -> "Giornata intera"
        "half_day" -> "Mezza giornata"
        "half_day_am" -> "Mezza giornata · mattina"
        "half_day_pm" -> "Mezza giornata · pomeriggio"
        "sunset" -> "Tramonto"
        else -> null
    }

    /** "Sabato 6 giugno". */
    fun dayLabel(isoDay: String): String = runCatching {
        // Any parse failure makes runCatching return the raw string unchanged, so a malformed day
        // still shows something.
        val date = LocalDate.parse(isoDay)
        // Full Italian weekday and month names. Only the first letter is capitalised, because
        // Italian formatting gives a lowercase weekday.
        val formatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)
        date.format(formatter).replaceFirstChar { it.uppercase() }
    }.getOrDefault(isoDay)

    /** "Sabato 6 giugno · Mezza giornata · 09:30–13:00". */
    fun whenLine(card: GaraCard): String {
        // Parts are added in a fixed order (day, slot, times) and joined with " · ", so missing
        // pieces leave no empty separators.
        val parts = mutableListOf(dayLabel(card.date))
        slotLabel(card.slot)?.let { parts += it }
        // take(5) cuts a time such as "09:30:00" down to "09:30".
        val start = card.time?.take(5)?.takeIf { it.isNotEmpty() }
        // The end time is only looked at when there is a start, so an end time on its own is never
        // shown.
        if (start != null) {
            val end = card.endTime?.take(5)?.takeIf { it.isNotEmpty() }
            // With no end the line reads "dalle 09:30" instead of a half-open range.
            parts += if (end != null) "$start–$end" else "dalle $start"
        }
        return parts.joinToString(" · ")
    }

    /**
     * Only exactly 1 takes the singular; 0 and negative counts use the plural form.
     */
    fun paxLabel(pax: Int): String = if (pax == 1) "1 persona" else "$pax persone"

    /**
     * Unknown modes give null, so callers can skip the label.
     */
    fun modeLabel(mode: String?): String? = when (mode) {
        "private" -> "Barca privata"
        "shared" -> "Tour condiviso"
        else -> null
    }

    /** "Porto Rotondo → Caprera" oppure null se il backend non ha mandato zone. */
    fun routeLine(card: GaraCard): String? {
        // Names are trimmed, and blank names count as missing.
        val from = card.placeName?.trim()?.takeIf { it.isNotEmpty() }
        val to = card.destinationName?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            from != null && to != null -> "$from → $to"
            // With only a boarding place the line says where boarding happens. With only a
            // destination it shows the bare name.
            from != null -> "Imbarco a $from"
            to != null -> to
            else -> null
        }
    }

    /** Il listino piu' basso fra le proprie barche eleggibili, se ce n'e' almeno una. */
    fun lowestListNet(card: GaraCard): Double? =
        card.candidates.mapNotNull { it.listNet }.minOrNull()

    /** Barca precompilata: l'unica se c'e' una sola scelta, altrimenti la piu' economica. */
    fun defaultCandidate(card: GaraCard): GaraCandidate? = when {
        // A single candidate is chosen even when it has no listNet. With several, the cheapest
        // priced one wins, and if none is priced the first is used. No candidates gives null.
        card.candidates.size == 1 -> card.candidates.first()
        else -> card.candidates
            .filter { it.listNet != null }
            .minByOrNull { it.listNet ?: Double.MAX_VALUE }
            ?: card.candidates.firstOrNull()
    }

    /**
     * Legge un importo digitato ("350", "350,00", "350.50") in euro netti,
     * accettando la virgola italiana oltre al punto.
     */
    fun parseNet(text: String): Double? {
        // Removes the euro sign and every space, so "€ 1 200" becomes "1200".
        val cleaned = text.trim().replace("€", "").replace(" ", "")
        if (cleaned.isEmpty()) return null
        val normalized = when {
            // When there is a comma, every dot is taken as a thousands separator: "1.200,50"
            // becomes "1200.50".
            cleaned.contains(',') -> cleaned.replace(".", "").replace(',', '.')
            // Punto senza virgola: e' un separatore delle migliaia ("1.200") solo
            // se segue esattamente tre cifre. Altrimenti e' un decimale ("0.5").
            else -> cleaned.lastIndexOf('.')
                .let { idx -> if (idx >= 0 && cleaned.length - idx == 4) cleaned.replace(".", "") else cleaned }
        }
        // Accepts only finite values from 1.0 up to, but not including, 100000, and rounds half up
        // to the cent: 350.555 becomes 350.56. "0.5" stays a decimal and is then rejected as below
        // 1.
        return normalized.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 1.0 && it < 100_000.0 }
            ?.let { (it * 100).roundToLong() / 100.0 }
    }

    /**
     * When minNet is known the text also names the threshold. Without it, a shorter message is
     * used.
     */
    fun lowPriceMessage(net: Double, minNet: Double?): String {
        return if (minNet != null) {
            "Hai scritto ${euro(net)}: è molto sotto il tuo listino (sotto ${euro(minNet)} " +
                "lo segnaliamo sempre). Se confermi, la proposta parte a questo prezzo."
        } else {
            "Hai scritto ${euro(net)}: è molto sotto il tuo listino. " +
                "Se confermi, la proposta parte a questo prezzo."
        }
    }

    /** Testo leggibile per un rifiuto del server, in base al `code`. */
    fun refusalText(code: String?, serverMessage: String?): String {
        // A non-empty server message always wins over the local text for the code.
        serverMessage?.takeIf { it.isNotEmpty() }?.let { return it }
        return when (code) {
            "not_eligible" -> "Questa barca non può partecipare a questa gara."
            "closed", "not_found" ->
                "La gara è chiusa: è già stata scelta un'altra proposta o il tempo è finito."
            "unavailable" -> "La barca non è più libera in quella fascia."
            "invalid_params" -> "Controlla il prezzo e riprova."
            "unpriced" -> "Questa barca non ha un listino per questa uscita: scrivi tu il netto con «Cambia prezzo»."
            else -> "Proposta non inviata, riprova."
        }
    }

    /** Netto massimo della gara ("Netto massimo 300"), solo se positivo. */
    fun maxNetLine(maxNet: Double?): String? =
        maxNet?.takeIf { it > 0 }?.let { "Netto massimo ${euro(it)}" }

    /** Vero quando il netto supera, al centesimo, il massimo della gara. */
    fun isAboveMax(net: Double, maxNet: Double?): Boolean {
        // A missing or non-positive cap means there is no cap, so nothing is ever above it.
        if (maxNet == null || maxNet <= 0) return false
        // Compares whole cents, so 300.004 against a cap of 300 gives 30000 against 30000 and is
        // not above.
        return Math.round(net * 100) > Math.round(maxNet * 100)
    }

    /** Il listino irraggiungibile si propone al tetto: resta sempre possibile offrire. */
    fun listinoNet(listNet: Double?, maxNet: Double?): Double? =
        if (listNet != null && isAboveMax(listNet, maxNet)) maxNet else listNet

    /**
     * The cap shown is rounded down to a whole euro: a cap of 299.90 is shown as 299.
     */
    fun capMessage(maxNet: Double): String =
        "Per questa richiesta il netto massimo è ${euro(floor(maxNet))}: " +
            "il prezzo per il cliente è già fissato."

    /**
     * Shows the exact cap, cents included, unlike capMessage.
     */
    fun listOverMaxText(maxNet: Double): String =
        "Il tuo listino supera il massimo: proponi ${euro(maxNet)}."

    /**
     * The partner wording says the structure set the guest price. The customer wording only says
     * the price is fixed.
     */
    fun capFootnote(maxNet: Double, origin: Origin): String =
        if (origin == Origin.Partner) {
            "La struttura ha già fissato il prezzo per l'ospite: puoi chiedere " +
                "fino a ${euro(maxNet)} netti."
        } else {
            "Il prezzo per il cliente è già fissato: puoi chiedere fino a ${euro(maxNet)} netti."
        }

    /** Messaggio leggibile per un netto sopra il massimo della gara. */
    fun aboveCapText(serverMessage: String?, maxNet: Double?): String {
        // The server's own text is preferred. Without it, a known cap gives capMessage, and
        // otherwise a generic sentence is used.
        serverMessage?.takeIf { it.isNotEmpty() }?.let { return it }
        return maxNet?.let { capMessage(it) } ?: "Il netto supera il massimo di questa gara."
    }

    /**
     * Il netto in un campo modificabile: "350" senza decimali, altrimenti
     * "350,50" con la virgola italiana.
     */
    fun netFieldText(net: Double): String =
        if (net % 1.0 == 0.0) net.toLong().toString()
        else String.format(Locale.ROOT, "%.2f", net).replace('.', ',')

    /**
     * "Solo per te fino alle 13:15, poi la vedono anche gli altri." (ora di Roma);
     * null se l'esclusiva manca o e' gia' scaduta.
     */
    fun exclusiveLine(raw: String?, now: Instant): String? {
        // Unreadable or missing timestamps give null, so no exclusivity line is shown.
        val until = parseInstant(raw) ?: return null
        // An end time equal to now already counts as expired.
        if (!until.isAfter(now)) return null
        // Formats in the Europe/Rome zone whatever the phone's zone is, so every user sees the
        // same clock time.
        val time = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(SKIPPER_ROME_ZONE)
            .format(until)
        return "Solo per te fino alle $time, poi la vedono anche gli altri."
    }

    /** Tono del colore di uno stato proposta. */
    enum class Tone { Waiting, Sent, Won, Lost }

    /** Etichetta leggibile di uno stato proposta + tono del colore. */
    fun statusLabel(
        status: String,
        origin: Origin = Origin.Partner,
    ): Pair<String, Tone> = when (status) {
        "pending" -> (if (origin == Origin.Partner) "In attesa della struttura"
            else "In attesa del cliente") to Tone.Waiting
        "sent_to_guest" -> (if (origin == Origin.Partner) "Mandata all'ospite"
            else "Scelta dal cliente") to Tone.Sent
        "won" -> "Vinta" to Tone.Won
        "lost" -> "Persa" to Tone.Lost
        "withdrawn" -> "Ritirata" to Tone.Lost
        else -> "In attesa" to Tone.Waiting
    }

    /**
     * Motivo leggibile di una perdita dal `loss_reason` (codici italiani o
     * inglesi), attribuito alla struttura o al cliente in base all'origine.
     */
    fun lossReasonText(reason: String?, origin: Origin = Origin.Partner): String? {
        // Codes are trimmed, and a blank reason gives null so no loss line is shown.
        val code = reason?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val who = if (origin == Origin.Partner) "La struttura" else "Il cliente"
        // Italian and English codes map onto the same sentences ("price" and "prezzo", "expired"
        // and "gara_chiusa"). The two guest-related codes use "L'ospite" instead of the structure
        // for partner gare.
        return when (code) {
            "expired" -> "La gara è stata chiusa prima che la tua proposta arrivasse."
            "price" -> "$who ha scelto una proposta a un prezzo più basso."
            "other_chosen" -> "$who ha scelto un'altra barca."
            "cliente_rinuncia" -> if (origin == Origin.Partner)
                "L'ospite ha rinunciato." else "Il cliente ha rinunciato."
            "cliente_non_paga" -> if (origin == Origin.Partner)
                "L'ospite non ha pagato l'acconto in tempo."
                else "Il cliente non ha pagato l'acconto in tempo."
            "altra_offerta" -> "$who ha scelto un'altra proposta."
            "veicolo" -> "$who ha scelto un'altra barca."
            "prezzo" -> "$who ha scelto una proposta a un prezzo più basso."
            "gara_chiusa" -> "La gara è stata chiusa prima che la tua proposta arrivasse."
            "gara_modificata" -> "La richiesta è cambiata e le proposte sono decadute."
            // Esito inatteso ma leggibile: lo mostriamo tal quale, senza fingere.
            else -> if (code.contains(' ')) code else "$who ha scelto un'altra proposta."
        }
    }
}
