/*
 * Turns client, service and voucher data into the Italian text shown on the client detail and
 * voucher screens. Calendar fields are read as a LocalDate from their first ten characters, while
 * timestamps become an Instant shown in Europe/Rome. Null or unparsable input gives null or a
 * fallback phrase instead of throwing. The voucher and history helpers read ClientServiceItem,
 * ClientSheet and VoucherState fields and reuse the shared date formatters. faultMessage maps a
 * server status and code pair to user text, and the object holds no state beyond its fixed day,
 * month and zone tables.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClientServiceItem
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.VoucherState
import it.selvitro.skipper.ui.euro as departureEuro
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Testi del dettaglio cliente e del voucher: etichette, date (calendario o
 * Europe/Rome), righe di invio e messaggi d'errore.
 */
object ClientVoucherText {
    /**
     * Locale codes offered for the voucher, in display order; each one has a label in localeLabel.
     */
    val locales = listOf("en", "it", "de", "fr", "es")

    /**
     * Any code other than de, fr, es or it falls to the English label, including null and "en".
     */
    fun localeLabel(code: String?): String =
        when (code) {
            "de" -> "🇩🇪 Tedesco"
            "fr" -> "🇫🇷 Francese"
            "es" -> "🇪🇸 Spagnolo"
            "it" -> "🇮🇹 Italiano"
            else -> "🇬🇧 Inglese"
        }

    /**
     * "Cliente abituale · N uscite con te" — solo da 2 uscite: un'uscita sola
     * non è un'abitudine.
     */
    fun regularTag(services: Int): String? =
        if (services >= 2) "Cliente abituale · $services uscite con te" else null

    /**
     * Formatting with Locale.ROOT always gives a '.' separator, which is then swapped for the
     * Italian comma: an average of 4.26 becomes "4,3 ★".
     */
    fun ratingLabel(rating: ClientSheet.Rating?): String =
        if (rating == null) "—" else "%.1f ★".format(Locale.ROOT, rating.average).replace('.', ',')

    /**
     * The package-level euro is imported under an alias because calling euro here would resolve to
     * this member and recurse.
     */
    fun euro(value: Double): String = departureEuro(value)

    /**
     * Nomi brevi di giorni e mesi, usati da [dayTime], [dateTime],
     * [shortDate] e [historyDateParts].
     */
    private val days = listOf("lun", "mar", "mer", "gio", "ven", "sab", "dom")
    /**
     * Indexed by monthValue - 1, so month 1..12 maps to positions 0..11.
     */
    private val months = listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")
    /**
     * Used only for timestamps; calendar-only fields skip zone conversion entirely.
     */
    private val rome: ZoneId = SKIPPER_ROME_ZONE

    private fun calendarDay(iso: String?): LocalDate? {
        iso ?: return null
        // take(10) keeps the yyyy-MM-dd prefix, so a full timestamp is read as the day written in
        // it, not the day in Rome; a parse failure gives null.
        return runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
    }

    /** "Dom 7 giu · 10:30" — solo la parte di calendario della data. */
    fun dayTime(date: String?, time: String?): String {
        val day = calendarDay(date) ?: return "Data da definire"
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, matching the days order: Sunday
        // gives index 6, "dom".
        var s = "${days[day.dayOfWeek.value - 1]} ${day.dayOfMonth} ${months[day.monthValue - 1]}"
        s = s.replaceFirstChar { it.uppercase() }
        // A null or empty time leaves only the day part, with no trailing separator.
        return if (time.isNullOrEmpty()) s else "$s · $time"
    }

    private fun instant(iso: String?): Instant? {
        iso ?: return null
        // Strings that Instant.parse rejects, such as ones with a +02:00 offset, are retried
        // through OffsetDateTime; if both fail the result is null.
        return runCatching { Instant.parse(iso) }
            .recoverCatching { OffsetDateTime.parse(iso).toInstant() }
            .getOrNull()
    }

    /** "7 giu 10:30" in Europe/Rome. */
    fun dateTime(iso: String?): String? {
        val r = instant(iso)?.atZone(rome) ?: return null
        // %02d pads hour and minute, so 9:05 prints as "09:05".
        return "${r.dayOfMonth} ${months[r.monthValue - 1]} %02d:%02d".format(r.hour, r.minute)
    }

    /** "7 giu" in Europe/Rome. */
    fun shortDate(iso: String?): String? {
        val r = instant(iso)?.atZone(rome) ?: return null
        return "${r.dayOfMonth} ${months[r.monthValue - 1]}"
    }

    /**
     * Month, day and year are kept as separate strings so the history row can lay them out apart.
     */
    data class HistoryDate(val month: String, val day: String, val year: String)

    /** Le date della storia viaggi — solo calendario, niente conversioni. */
    fun historyDateParts(date: String?): HistoryDate? {
        val day = calendarDay(date) ?: return null
        return HistoryDate(months[day.monthValue - 1], "${day.dayOfMonth}", "${day.year}")
    }

    /** "Voucher SelviTro inviato il 12 giu per email · aperto il 12 giu". */
    fun voucherLine(item: ClientServiceItem): String {
        val kind = if (item.source == "bk") "Voucher SelviTro" else "Voucher"
        // No voucher at all and a voucher with no parsable lastSentAt lead to different phrases,
        // and they are checked in that order.
        val v = item.voucher ?: return "Voucher non ancora inviato"
        val sent = shortDate(v.lastSentAt) ?: return "$kind salvato, non ancora inviato"
        // Any channel other than "whatsapp", including null, is described as email.
        var line = "$kind inviato il $sent ${if (v.lastChannel == "whatsapp") "su WhatsApp" else "per email"}"
        val opened = shortDate(v.openedAt)
        if (opened != null) line += " · aperto il $opened"
        return line
    }

    /** "Prenotazione SelviTro · CRW-1001BK · voucher inviato". */
    fun historySubtitle(item: ClientServiceItem): String {
        val parts = mutableListOf(if (item.source == "bk") "Prenotazione SelviTro" else "Uscita tua")
        // A null or empty refCode adds no part, so the separators never surround an empty segment.
        item.refCode?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        // Only the presence of lastSentAt is checked here, not whether it parses.
        if (item.voucher?.lastSentAt != null) parts.add("voucher inviato")
        return parts.joinToString(" · ")
    }

    /**
     * An unknown status is shown as its raw value.
     */
    fun historyStatus(item: ClientServiceItem): String = when (item.status) {
        "done" -> "completato"
        "cancelled" -> if (item.cancelledByClient) "disdetta dal cliente" else "annullata"
        "upcoming" -> "in programma"
        else -> item.status
    }

    data class ContactLine(val title: String, val detail: String)

    /**
     * Le tre tracce che hanno un posto sulla scheda — solo quelle con data.
     * Più recente prima.
     */
    fun contactLines(c: ClientSheet.LastContact): List<ContactLine> {
        /**
         * Each line is paired with its Instant so the lines can be sorted by real time, not by
         * display text.
         */
        val lines = mutableListOf<Pair<Instant, ContactLine>>()
        instant(c.whatsappAt)?.let {
            lines.add(it to ContactLine("WhatsApp dal tuo numero", dateTime(c.whatsappAt) ?: ""))
        }
        instant(c.callAt)?.let {
            lines.add(it to ContactLine("Chiamata dal tuo numero", dateTime(c.callAt) ?: ""))
        }
        instant(c.emailAt)?.let {
            val detail = dateTime(c.emailAt) ?: ""
            // The opening time is looked at only when emailAt itself parses.
            val opened = dateTime(c.emailOpenedAt)
            lines.add(it to ContactLine("Email voucher", if (opened != null) "$detail · aperta il $opened" else detail))
        }
        /**
         * Sorted newest first, whatever order the three fields are read in.
         */
        return lines.sortedByDescending { it.first }.map { it.second }
    }

    /** "aperto il 14 giu" / "inviato il 14 giu" / "mai inviato". */
    fun channelStatus(sends: List<VoucherState.Send>, channel: String): String {
        // The first send that matches the channel is treated as the latest, so the order of sends
        // decides which one is described.
        val last = sends.firstOrNull { it.channel == channel } ?: return "mai inviato"
        // A send whose sentAt does not parse counts as never sent.
        val sent = shortDate(last.sentAt) ?: return "mai inviato"
        return when {
            // WhatsApp always reads as opened on the send date, whatever its error and openedAt
            // hold.
            channel == "whatsapp" -> "aperto in WhatsApp il $sent"
            last.error != null -> "non partito il $sent"
            shortDate(last.openedAt) != null -> "aperto il ${shortDate(last.openedAt)}"
            else -> "inviato il $sent"
        }
    }

    /**
     * La frase di UNA riga dell'invio: per WhatsApp niente apertura né
     * errore, per l'email l'errore o l'apertura se ci sono.
     */
    fun sendLine(send: VoucherState.Send): String {
        // A null recipient is shown as "cliente".
        val to = send.to ?: "cliente"
        return if (send.channel == "whatsapp") {
            "WhatsApp aperto dal tuo telefono per $to"
        } else if (send.error != null) {
            "email a $to non partita (${send.error})"
        } else {
            val opened = dateTime(send.openedAt)
            if (opened != null) "email a $to · aperta il $opened" else "email a $to"
        }
    }

    /** "versione 2 · cambiati barca, nota al cliente", o "creato da te". */
    fun versionLine(version: VoucherState.Version): String =
        if (version.changed.isEmpty()) "creato da te"
        else "versione ${version.version} · cambiati ${version.changed.joinToString(", ") { fieldName(it) }}"

    /** I nomi campo di una versione del voucher, in italiano. */
    fun fieldName(key: String): String = when (key) {
        "vehicleId" -> "barca"
        "noteToClient" -> "nota al cliente"
        "locale" -> "lingua"
        "pickup" -> "imbarco"
        "driverId" -> "autista"
        "childSeat" -> "seggiolino"
        "pax" -> "passeggeri"
        "date" -> "data"
        "time" -> "ora"
        "itinerary" -> "itinerario"
        "crewName" -> "skipper"
        "dropoff" -> "rientro"
        else -> key
    }

    fun primaryLabel(hasEdits: Boolean, email: Boolean, whatsapp: Boolean): String {
        // Email is always listed before WhatsApp: with both on the label is "Invia (email +
        // WhatsApp)".
        val on = listOfNotNull(if (email) "email" else null, if (whatsapp) "WhatsApp" else null)
        if (on.isEmpty()) return "Scegli dove inviarlo"
        return "${if (hasEdits) "Salva le modifiche e invia" else "Invia"} (${on.joinToString(" + ")})"
    }

    /**
     * L'errore del server, riscritto per chi lo legge: da status, codice e
     * messaggio, con un testo di ripiego quando il messaggio manca.
     *
     * `emailMissing` cambia il messaggio del 422: premessa UI di chi lo ha
     * chiesto, non un codice del server.
     */
    fun faultMessage(
        status: Int,
        code: String?,
        message: String?,
        emailMissing: Boolean = false,
    ): String? {
        // An empty message is treated like a missing one, so the fallback text is used.
        val server = message?.takeIf { it.isNotEmpty() }
        // Branch order matters: the specific 429 code is matched before the generic 429, and
        // emailMissing wins over any 422 code. Every branch yields text, so the result is never
        // null despite the nullable type.
        return when {
            status == 409 && code == "versione_superata" ->
                "Il voucher è stato modificato da un altro dispositivo: lo ricarico."
            status == 409 && code == "service_not_sendable" ->
                server ?: "Questa uscita non è confermata o è stata cancellata: il voucher non si può inviare."
            status == 503 && code == "migration_pending" ->
                server ?: "Funzione in arrivo: aggiornamento del database in corso."
            status == 503 && code == "operator_profile_missing" ->
                "Manca il nome della tua azienda: completalo nel Profilo pubblico, poi invia il voucher."
            status == 503 && code == "link_unavailable" ->
                "Il link del voucher non è disponibile adesso: riprova tra poco."
            status == 429 && code == "too_many_sends" ->
                server ?: "Troppe email per questa uscita nell'ultima ora: riprova più tardi."
            status == 429 -> "Troppe richieste, riprova tra poco."
            status == 422 && emailMissing -> "Manca l'email del cliente: scrivila qui sotto e invia di nuovo."
            status == 422 && code == "email non valida" -> "Email non valida."
            // With no message, a 422 or 404 shows its code if it has one; with neither, a 404
            // gives "Non trovato fra i tuoi." and a 422 gives "Dati non validi."
            status == 422 || status == 404 ->
                server ?: when (code) {
                    null -> if (status == 404) "Non trovato fra i tuoi." else "Dati non validi."
                    else -> code
                }
            status == 423 -> server ?: "Questo campo è bloccato: si cambia dall'uscita."
            // A 403 always shows this fixed text and ignores any server message.
            status == 403 -> "Non sei autorizzato a questa azione."
            else -> server ?: "Errore del server ($status)."
        }
    }
}
