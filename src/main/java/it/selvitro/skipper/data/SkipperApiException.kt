/*
 * Closed set of failures the Skipper client throws. Each subclass fixes the user-facing Italian
 * text passed up as the Exception message, so callers can show message directly or branch over the
 * subclasses.
 */
package it.selvitro.skipper.data

/** Errori tipizzati del client Skipper. [Server.payloadText] è il `text` dal backend. */
sealed class SkipperApiException(message: String) : Exception(message) {
    class Validation(message: String) : SkipperApiException(message)
    class Unauthorized : SkipperApiException("Sessione scaduta, effettua di nuovo l'accesso.")
    class Forbidden : SkipperApiException("Non sei autorizzato a questa azione.")
    class NotFound(message: String? = null) : SkipperApiException(message ?: "Risorsa non trovata.")
    class RateLimited : SkipperApiException("Troppe richieste, riprova tra poco.")
    /**
     * Server(500, null) has the message "Errore server (500).". When the backend sends text, that
     * text is the message.
     */
    class Server(val code: Int, val payloadText: String?) : SkipperApiException(payloadText ?: "Errore server ($code).")
    class Decoding : SkipperApiException("Errore nella lettura della risposta.")
    class Offline : SkipperApiException("Nessuna connessione a internet.")

    /** Risorsa non ancora pronta; [missing] = elementi mancanti. */
    class NotReady(message: String, val missing: List<String>) : SkipperApiException(message)
}
