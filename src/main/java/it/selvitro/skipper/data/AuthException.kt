/*
 * Sealed hierarchy of authentication failures, so a when over AuthException can handle every case
 * without an else branch; each subclass passes its own fixed message to Exception.
 */
package it.selvitro.skipper.data

sealed class AuthException(message: String) : Exception(message) {
    class InvalidCredentials : AuthException("Email o password non validi.")

    class TooManyAttempts : AuthException("Troppi tentativi di accesso: aspetta qualche minuto e riprova. La password non è il problema.")

    /**
     * The code is only kept as a field, and the message text is the same whatever its value.
     */
    class ServerUnavailable(val code: Int) : AuthException("Servizio di autenticazione non disponibile, riprova.")

    class SessionExpired : AuthException("Sessione scaduta, effettua di nuovo l'accesso.")

    class NotAuthenticated : AuthException("Non autenticato.")
}
