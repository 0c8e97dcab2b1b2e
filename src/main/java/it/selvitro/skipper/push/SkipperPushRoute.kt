/*
 * Turns push payload maps and incoming https app links into SkipperPushTarget destinations, and
 * holds the one destination waiting to be opened. routeFor checks the gara case first and
 * otherwise falls through to the screen-based routing. routeForAppLink only recognizes the
 * requests path. Callers put a result into pending with open and clear it with consume once they
 * have navigated, and a newer open overwrites one that was never consumed.
 */
package it.selvitro.skipper.push

import it.selvitro.skipper.data.SkipperChatTarget
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Deep-link di una notifica push Skipper, in base a `type`/`screen` e agli id
 * del payload:
 *  - `type == "gara"` o `screen` `gara`/`gare` → gara con `jobId`, altrimenti lista richieste;
 *  - `richieste`                    → lista richieste;
 *  - `messages` + `conversationId`  → chat con il cliente; senza → messaggi;
 *  - `day` + `date` (yyyy-MM-dd)    → giornata; data mancante o non valida → calendario;
 *  - `listino` + `boatId`           → modifica barca; senza → flotta;
 *  - `chat_admin` + `threadId` (opz) → assistenza con l'admin;
 *  - `chat_booking` + `threadId`    → chat della prenotazione; senza → messaggi;
 *  - valore sconosciuto / mancante  → `null`.
 */
object SkipperPushRoute {
    /** Chiavi dati riconosciute nel payload push. */
    val keys = listOf(
        "type", "jobId", "screen", "boatId", "date", "proposalId",
        "requestId", "threadId", "conversationId", "bookingId", "event", "ref",
    )

    /**
     * This checks only the digit shape, not whether the date is real, so 9999-99-99 passes and
     * becomes a Day target.
     */
    private val dayRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /** Mappa i dati di una push sul target da aprire; `null` se la schermata è sconosciuta. */
    fun routeFor(data: Map<String, String?>): SkipperPushTarget? {
        // Payload di tipo gara: apre la gara indicata oppure la lista richieste.
        if (data["type"] == "gara" || data["screen"] == "gare" || data["screen"] == "gara") {
            // A blank jobId counts as missing, so a payload of type gara with jobId " " opens
            // Requests.
            val jobId = data["jobId"]?.takeIf { it.isNotBlank() }
            return if (jobId != null) {
                SkipperPushTarget.Gara(jobId)
            } else {
                SkipperPushTarget.Requests
            }
        }
        // A type other than gara is not looked at again, and only screen decides the result from
        // here on.
        return routeForScreen(data)
    }

    /** Deep-link di schermata; valori sconosciuti → `null`. */
    private fun routeForScreen(data: Map<String, String?>): SkipperPushTarget? {
        // A missing screen key or an unknown value gives null. For messages, listino and
        // chat_booking, a blank id falls back to the list screen. For chat_admin, a blank threadId
        // becomes a null thread.
        return when (data["screen"]) {
            "richieste" -> SkipperPushTarget.Requests
            "messages" -> data["conversationId"]
                ?.takeIf { it.isNotBlank() }
                ?.let { SkipperPushTarget.Chat(SkipperChatTarget.Customer(it)) }
                ?: SkipperPushTarget.Messages
            "day" -> data["date"]?.takeIf { dayRegex.matches(it) }?.let { SkipperPushTarget.Day(it) }
                ?: SkipperPushTarget.Calendar
            "listino" -> data["boatId"]?.takeIf { it.isNotBlank() }
                ?.let { SkipperPushTarget.BoatEdit(it) }
                ?: SkipperPushTarget.Fleet
            // threadId opzionale: senza, si apre l'assistenza generica.
            "chat_admin" -> SkipperPushTarget.Chat(
                SkipperChatTarget.Admin(data["threadId"]?.takeIf { it.isNotBlank() }),
            )
            // Senza threadId non si sa quale prenotazione aprire → messaggi.
            "chat_booking" -> data["threadId"]?.takeIf { it.isNotBlank() }
                ?.let { SkipperPushTarget.Chat(SkipperChatTarget.Booking(it)) }
                ?: SkipperPushTarget.Messages
            else -> null
        }
    }

    /**
     * App link https `/app/skipper/requests` sul dominio dell'app = lista richieste;
     * qualsiasi altro URL → `null`.
     */
    fun routeForAppLink(url: String?): SkipperPushTarget? {
        // A null url returns null from inside the try, and a string URI cannot parse throws and is
        // also mapped to null.
        val uri = try {
            URI(url ?: return null)
        } catch (_: Exception) {
            return null
        }
        val host = uri.host?.lowercase()
        val scheme = uri.scheme?.lowercase()
        // Scheme and host are lowercased first, so upper-case variants are accepted, while plain
        // http or any other host returns null.
        if (scheme != "https" || (host != "charter.example" && host != "www.charter.example")) {
            return null
        }
        // Splitting on slashes and dropping empty parts turns /app//skipper/requests/ into [app,
        // skipper, requests].
        val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        // Only the first three segments are checked, so /app/skipper/requests/42 also opens
        // Requests.
        return if (segments.size >= 3 &&
            segments[0] == "app" && segments[1] == "skipper" && segments[2] == "requests"
        ) {
            SkipperPushTarget.Requests
        } else {
            null
        }
    }

    /**
     * Target pendente. `null` = niente deep-link. Solo in memoria: si perde
     * alla chiusura del processo.
     */
    private val _pending = MutableStateFlow<SkipperPushTarget?>(null)
    /**
     * Collectors get the current value at once and then each change. Setting a target equal to the
     * current one emits nothing, because StateFlow skips equal values.
     */
    val pending: StateFlow<SkipperPushTarget?> = _pending.asStateFlow()

    /** Imposta il target pendente. */
    fun open(target: SkipperPushTarget) {
        // This replaces any target that has not yet been consumed.
        _pending.value = target
    }

    /** Azzera il target pendente. */
    fun consume() {
        _pending.value = null
    }
}
