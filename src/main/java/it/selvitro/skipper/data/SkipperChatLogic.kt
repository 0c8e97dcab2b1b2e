/*
 * Turns server chat messages from the admin, booking and customer feeds into one
 * SkipperChatMessage shape, and builds the Italian labels the chat screens show. The from* mappers
 * choose a sender name and style for each message. merge then folds new batches into the current
 * list by id, in createdAt order, and lastReadId walks that ordered list to find the read marker.
 * Every timestamp goes through the private parse helper, and day and time labels are computed in
 * the Europe/Rome zone. The object holds no mutable state.
 */
package it.selvitro.skipper.data

import it.selvitro.skipper.data.SkipperChatMessage.Style
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object SkipperChatLogic {
    const val ADMIN_TITLE = "SelviTro"
    const val ADMIN_SUBTITLE = "Assistenza e operazioni"
    const val BOOKING_CLOSED_NOTICE =
        "Chat chiusa: la prenotazione è conclusa o è passata a un'altra compagnia."
    const val CUSTOMER_LABEL = "Cliente"

    /** Lunghezza massima di un messaggio in uscita: il testo oltre viene troncato. */
    const val MAX_LENGTH = 2000

    /**
     * Messages from the other side get their sender name, or SelviTro when it is null or blank,
     * plus a recap from SkipperRecapLogic.parse; the user's own messages get neither.
     */
    fun fromAdmin(list: List<SkipperAdminChatMessage>): List<SkipperChatMessage> =
        list.map { m ->
            SkipperChatMessage(
                id = m.id,
                body = m.body,
                mine = m.mine,
                senderName = if (m.mine) null else m.senderName?.takeIf { it.isNotBlank() } ?: "SelviTro",
                createdAt = m.createdAt,
                style = Style.Text,
                recap = if (m.mine) null else SkipperRecapLogic.parse(m.recap),
            )
        }

    fun fromBooking(
        list: List<SkipperAdminChatMessage>,
        customerName: String?,
    ): List<SkipperChatMessage> =
        list.map { m ->
            SkipperChatMessage(
                id = m.id,
                body = m.body,
                mine = m.mine,
                senderName =
                    when {
                        m.mine -> null
                        // Admin messages fall back to SelviTro, and any other sender falls back to
                        // the customer name and then to CUSTOMER_LABEL, so the other party always
                        // has a name.
                        m.sender == "admin" -> m.senderName?.takeIf { it.isNotBlank() } ?: "SelviTro"
                        else -> m.senderName?.takeIf { it.isNotBlank() } ?: customerName ?: CUSTOMER_LABEL
                    },
                createdAt = m.createdAt,
                style = Style.Text,
            )
        }

    /** Unisce i nuovi messaggi, scartando quelli già presenti, in ordine di data. */
    fun merge(
        current: List<SkipperChatMessage>,
        incoming: List<SkipperChatMessage>,
    ): List<SkipperChatMessage> {
        // When nothing is new, current is returned as is and no re-sort happens.
        if (incoming.isEmpty()) return current
        val seen = current.mapTo(HashSet()) { it.id }
        val fresh = incoming.filter { it.id !in seen }
        if (fresh.isEmpty()) return current
        // Messages whose createdAt does not parse sort last through Instant.MAX. sortedBy is
        // stable, so messages with equal times keep current before incoming.
        return (current + fresh).sortedBy { parse(it.createdAt) ?: Instant.MAX }
    }

    /** L'ultimo mio messaggio che la controparte ha già letto. */
    fun lastReadId(
        messages: List<SkipperChatMessage>,
        otherReadUpTo: String?,
    ): String? {
        // A null or unparseable read marker means no message counts as read.
        val readUpTo = parse(otherReadUpTo) ?: return null
        // Scans newest first, which assumes ascending order as merge produces it, and takes the
        // first own message at or before the marker. For example, own messages at 10:00 and 10:05
        // with a marker at 10:03 return the 10:00 one.
        return messages.asReversed().firstOrNull { m -> m.mine && parse(m.createdAt)?.let { !it.isAfter(readUpTo) } == true }?.id
    }

    /**
     * Blank values are skipped at each step, so an empty customer name falls through to the title.
     */
    fun bookingTitle(res: SkipperBookingChatResponse): String =
        res.booking?.customerName?.takeIf { it.isNotBlank() }
            ?: res.title?.takeIf { it.isNotBlank() }
            ?: CUSTOMER_LABEL

    fun bookingDetail(b: SkipperChatBooking?): String? {
        if (b == null) return null
        // listOfNotNull drops missing or blank fields, so the separator joins only the parts that
        // exist. A time such as 18:30:00 is cut to "ore 18:30", a guest count of 0 or less is left
        // out, and 1 uses the singular.
        val parts =
            listOfNotNull(
                b.productName?.takeIf { it.isNotBlank() },
                italianDay(b.date),
                b.time?.takeIf { it.isNotBlank() }?.let { "ore ${it.take(5)}" },
                b.guests?.takeIf { it > 0 }?.let { if (it == 1) "1 persona" else "$it persone" },
                b.ref?.takeIf { it.isNotBlank() },
            )
        return if (parts.isNotEmpty()) {
            parts.joinToString(" · ")
        } else {
            // The subtitle is used only when no structured part is available.
            b.subtitle?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Indexed from Monday, so DayOfWeek.value 1..7 minus one picks the entry.
     */
    private val weekdays = listOf("lun", "mar", "mer", "gio", "ven", "sab", "dom")
    /**
     * Indexed by monthValue 1..12 minus one.
     */
    private val months = listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")

    fun italianDay(day: String?): String? {
        if (day == null) return null
        // take(10) keeps the leading yyyy-MM-dd of a date-time string, and any parse failure gives
        // null instead of throwing.
        val date = runCatching { LocalDate.parse(day.take(10)) }.getOrNull() ?: return null
        // For example, dayOfWeek.value 5 (Friday) maps to index 4, "ven", and monthValue 5 maps to
        // "mag".
        return "${weekdays[date.dayOfWeek.value - 1]} ${date.dayOfMonth} ${months[date.monthValue - 1]}"
    }

    /**
     * Riconosce dal prefisso del body le richieste di modifica o di cancellazione
     * e ne restituisce l'etichetta.
     */
    fun customerRequest(body: String?): String? {
        // Surrounding whitespace is trimmed before the check. Matching is exact and
        // case-sensitive, and the leading emoji must be present.
        val text = body?.trim() ?: return null
        return when {
            text.startsWith("📝 Richiesta di modifica") -> "Richiesta di modifica"
            text.startsWith("❌ Richiesta di cancellazione") -> "Richiesta di cancellazione"
            else -> null
        }
    }

    fun fromCustomer(
        list: List<SkipperCustomerChatMessage>,
        customerName: String?,
    ): List<SkipperChatMessage> =
        list.map {
            // Kind "system" becomes Note and "proposal" becomes Proposal, and any other or null
            // kind is plain text. A blank sender name falls back to customerName, which may itself
            // be null.
            SkipperChatMessage(
                id = it.id,
                body = it.body,
                mine = it.mine,
                senderName = if (it.mine) null else it.senderName?.takeIf { name -> name.isNotBlank() } ?: customerName,
                createdAt = it.createdAt,
                style =
                    when (it.kind) {
                        "system" -> Style.Note
                        "proposal" -> Style.Proposal
                        else -> Style.Text
                    },
            )
        }

    /**
     * Empty or whitespace-only drafts give null, so nothing is sent. Otherwise the trimmed text is
     * cut to MAX_LENGTH characters, so a 2500-character draft becomes 2000.
     */
    fun outgoing(draft: String): String? {
        val trimmed = draft.trim()
        if (trimmed.isEmpty()) return null
        return trimmed.take(MAX_LENGTH)
    }

    /**
     * A count of zero or less shows no badge, and 150 shows "99+".
     */
    fun badge(count: Int): String? =
        when {
            count <= 0 -> null
            count > 99 -> "99+"
            else -> count.toString()
        }

    fun preview(item: SkipperInboxItem): String {
        // A whitespace-only preview trims to empty and is treated as missing.
        val last = item.lastMessagePreview?.trim().takeIf { !it.isNullOrEmpty() }
        if (last != null) return last
        return if (item.isAdmin) "Scrivi a SelviTro: ti rispondiamo qui" else "Nessun messaggio"
    }

    /** Sottotitolo con il numero di messaggi non letti. */
    fun todoLine(unread: Int?): String {
        // A null count is treated as zero and shows the generic subtitle.
        val unreadCount = unread ?: 0
        if (unreadCount <= 0) return "SelviTro e i tuoi clienti"
        return if (unreadCount == 1) "1 messaggio non letto" else "$unreadCount messaggi non letti"
    }

    // MARK: Date

    private fun parse(iso: String?): Instant? {
        if (iso == null) return null
        // Strings that Instant.parse rejects are retried as offset date-times, and if both
        // attempts fail the result is null.
        return runCatching { Instant.parse(iso) }.getOrElse {
            runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        }
    }

    fun shortTime(
        iso: String?,
        now: Instant = Instant.now(),
    ): String? {
        val date = parse(iso) ?: return null
        // Both the message time and now are converted in the Rome zone, so "today" and "ieri"
        // follow Italian calendar days rather than UTC.
        val rome = ZoneId.of("Europe/Rome")
        val day = date.atZone(rome).toLocalDate()
        val today = now.atZone(rome).toLocalDate()
        return when {
            // The same day shows HH:mm and the previous day shows "ieri". Anything older, or any
            // future day, shows "d MMM".
            day == today -> hourFmt.format(date.atZone(rome))
            day == today.minusDays(1) -> "ieri"
            else -> dayFmt.format(date.atZone(rome))
        }
    }

    /**
     * Locale.ITALIAN makes MMM produce Italian month abbreviations in dayFmt and bubbleFmt.
     */
    private val italian: Locale = Locale.ITALIAN
    private val hourFmt = DateTimeFormatter.ofPattern("HH:mm", italian)
    private val dayFmt = DateTimeFormatter.ofPattern("d MMM", italian)
    private val bubbleFmt = DateTimeFormatter.ofPattern("d MMM · HH:mm", italian)

    /**
     * An unparseable timestamp gives an empty string rather than null.
     */
    fun bubbleTime(iso: String): String =
        parse(iso)?.let { bubbleFmt.format(it.atZone(ZoneId.of("Europe/Rome"))) }.orEmpty()
}
