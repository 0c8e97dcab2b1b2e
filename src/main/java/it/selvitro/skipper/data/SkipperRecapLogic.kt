/*
 * Turns raw recap data into what the recap card shows and sends. parse decodes the JSON, and phase
 * classifies the status; statusText and canReportProblem build on that phase. money, pickLabel and
 * hour format the service rows and times, and hour always uses Europe/Rome. freshest reconciles a
 * server recap with a local one by status rank, and note normalizes the problem text. failure maps
 * answer errors to Italian operator copy plus a reload flag.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object SkipperRecapLogic {

    const val DEFAULT_TITLE = "I tuoi servizi di domani"

    /**
     * Hours are always shown in Italian local time, whatever offset the backend timestamp carries.
     */
    private val rome: ZoneId = ZoneId.of("Europe/Rome")
    private val hourFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ITALIAN)

    const val NOTE_MIN = 3
    const val NOTE_MAX = 600

    /** Null for a missing or JSON-null element, an undecodable payload or a blank id. */
    fun parse(element: JsonElement?): SkipperRecap? {
        if (element == null || element is JsonNull) return null
        // Any decoding exception is swallowed into null, so a malformed recap yields no recap
        // instead of throwing.
        return runCatching { bkJson.decodeFromJsonElement(SkipperRecap.serializer(), element) }
            .getOrNull()
            ?.takeIf { it.id.isNotBlank() }
    }

    /** The recap card's phase, derived from the status and whether an answer is still allowed. */
    fun phase(r: SkipperRecap): Phase = when (r.status) {
        "acknowledged" -> Phase.Acknowledged
        "problem" -> Phase.Problem
        "superseded" -> Phase.Superseded
        "pending" -> if (r.canAnswer) Phase.Pending else Phase.Closed
        else -> Phase.Closed
    }

    enum class Phase { Pending, Acknowledged, Problem, Superseded, Closed }

    /**
     * Whether the operator may report a problem: requires `canAnswer`, an actionable
     * phase and at least one service to report on.
     */
    fun canReportProblem(r: SkipperRecap): Boolean =
        r.canAnswer && r.services.isNotEmpty() &&
            phase(r) in setOf(Phase.Pending, Phase.Acknowledged, Phase.Problem)

    /**
     * Phase copy. A non-blank `status_label` from the backend wins; the literals
     * below only fill the gap when it is absent.
     */
    fun statusText(r: SkipperRecap): String? {
        // The label is trimmed first, so a whitespace-only label falls through to the local copy.
        r.statusLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return when (phase(r)) {
            Phase.Acknowledged -> hour(r.acknowledgedAt)?.let { "Ricevuto alle $it" } ?: "Ricevuto"
            // The time comes from the last entry in problems; with no problems, or an unparsable
            // time, the text has no hour.
            Phase.Problem -> hour(r.problems.lastOrNull()?.at)
                ?.let { "Problema segnalato alle $it" } ?: "Problema segnalato"
            Phase.Superseded -> "Sostituito da un elenco aggiornato"
            // Null means these phases get no status line.
            Phase.Pending, Phase.Closed -> null
        }
    }

    /**
     * Splits `money_line` at " · " into its two parts for the row. Without a money
     * line, falls back to the net amount, labeled as such.
     */
    fun money(s: SkipperRecapService): Pair<String, String?>? {
        val line = s.moneyLine?.trim().orEmpty()
        if (line.isNotEmpty()) {
            val i = line.indexOf(" · ")
            // Example: "A · B" gives ("A", "B"); i + 3 skips the space-dot-space separator, and
            // only the first separator splits.
            return if (i < 0) line to null else line.substring(0, i) to line.substring(i + 3)
        }
        // Reached only when money_line is missing or blank; with no net either, the row has no
        // money part.
        s.net?.let { return "Netto € ${euro(it)}" to null }
        return null
    }

    /** Whole amounts without decimals, otherwise two decimals in Italian format. */
    fun euro(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString()
        else String.format(Locale.ITALY, "%.2f", value)

    /** Backend `pick_label` wins; otherwise time and title joined by " · ". */
    fun pickLabel(s: SkipperRecapService): String =
        s.pickLabel?.takeIf { it.isNotBlank() } ?: listOfNotNull(s.time, s.title).joinToString(" · ")

    /**
     * Trims the draft; null when shorter than [NOTE_MIN], otherwise capped at [NOTE_MAX].
     */
    fun note(draft: String): String? {
        // Example: "  ok " trims to two characters and yields null; a 700-character draft is cut
        // to its first 600.
        val trimmed = draft.trim()
        if (trimmed.length < NOTE_MIN) return null
        return trimmed.take(NOTE_MAX)
    }

    /**
     * Normally the server recap wins; a local recap with the same id wins when its
     * status ranks higher, or ranks equal with more problems.
     */
    fun freshest(server: SkipperRecap, local: SkipperRecap?): SkipperRecap {
        // A local copy of a different recap is ignored outright.
        if (local == null || local.id != server.id) return server
        val sRank = rank(server)
        val lRank = rank(local)
        // Example: server acknowledged (1) and local problem (2) returns local; both at problem,
        // with local holding two problems against one, also returns local.
        return if (lRank > sRank || (lRank == sRank && local.problems.size > server.problems.size)) {
            local
        } else {
            server
        }
    }

    /**
     * Unknown statuses rank like pending, so they never beat a known server status.
     */
    private fun rank(r: SkipperRecap): Int = when (r.status) {
        "pending" -> 0
        "acknowledged" -> 1
        "problem" -> 2
        "superseded" -> 3
        else -> 0
    }

    data class Failure(val message: String, val reload: Boolean)

    /**
     * Maps an answer failure to operator copy and whether to reload. Messages prefer
     * the server's own text when present.
     */
    fun failure(error: Throwable): Failure {
        /**
         * Connection and session failures never request a reload.
         */
        if (error is SkipperApiException.Offline) {
            return Failure("Nessuna connessione: la risposta non è partita. Riprova.", reload = false)
        }
        if (error is SkipperApiException.Unauthorized) {
            return Failure("Sessione scaduta: accedi di nuovo e riprova.", reload = false)
        }
        if (error is OperatorApiFault) {
            val server = error.serverMessage?.trim()?.takeIf { it.isNotEmpty() }
            // Only the 409, 410 and 404 cases set reload; 429 also ignores the server text.
            return when (error.status) {
                // A 409 is split by code: superseded versus an already open problem.
                409 -> if (error.code == "superseded") {
                    Failure(
                        server ?: "Questo elenco è stato sostituito da uno aggiornato: rispondi a quello nuovo.",
                        reload = true,
                    )
                } else {
                    Failure(
                        server ?: "Su questo elenco c'è già un problema aperto: lo sta seguendo SelviTro.",
                        reload = true,
                    )
                }
                410 -> Failure(server ?: "Il giorno di questi servizi è passato: non serve più rispondere.", reload = true)
                404 -> Failure(server ?: "Questo elenco non è più disponibile.", reload = true)
                422 -> Failure(server ?: "Controlla il servizio scelto e il testo, poi riprova.", reload = false)
                429 -> Failure("Troppe richieste: aspetta un momento e riprova.", reload = false)
                else -> Failure("La risposta non è partita (errore ${error.status}). Riprova.", reload = false)
            }
        }
        return Failure("La risposta non è partita. Riprova.", reload = false)
    }

    fun hour(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        // Tries a plain instant such as 06:30Z first, then an offset date-time; if both fail,
        // returns null.
        val instant = runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
            ?: return null
        // Example: 06:30Z formats as 08:30 under Italian summer time and 07:30 in winter.
        return hourFmt.format(instant.atZone(rome))
    }
}
