/*
 * Holds the user-facing copy and small decision rules for direct booking as pure functions over
 * booleans, settings and exceptions, so they can be checked without any UI. needsConfirmation
 * decides whether to show the confirmation dialog, and confirmTitle and confirmMessage supply its
 * text. errorMessage turns a failed save into a message, and isNotReady picks out the 503 case.
 * shouldRemind combines the settings with a dismissed flag to decide whether the reminder appears.
 */
package it.selvitro.skipper.data

// Le regole della vendita diretta, isolate dall'interfaccia cosi verificabili.
// Niente copy sparso: ogni stringa vive qui.
object DirectBookingLogic {

    /**
     * Explains the not-yet-available state, and that meanwhile every request still reaches the
     * owner for confirmation.
     */
    const val NOT_READY_LINE =
        "Non ancora disponibile: la vendita immediata si potrà attivare a breve. " +
            "Intanto ogni richiesta ti arriva da confermare."

    /**
     * Title and action label for the reminder whose visibility shouldRemind decides.
     */
    const val REMINDER_TITLE = "Vendita immediata spenta"

    const val REMINDER_ACTION = "Attiva"

    /**
     * This is a key, not display text; shouldRemind receives the dismissed state only as a plain
     * Boolean, so whoever stores this flag decides how it is read.
     */
    const val REMINDER_FLAG = "direct-booking-reminder-dismissed"

    // Spiegazione colloquiale dello stato: cosi un armatore capisce dal testo,
    // non solo dal colore del toggle, cosa gli succede quando qualcuno chiede
    // la sua barca o il suo tour.
    const val ON_LINE =
        "Attiva: i clienti e le strutture partner prenotano e pagano subito, senza chiederti conferma."

    const val OFF_LINE =
        "Spenta: ogni richiesta ti arriva come gara o richiesta da confermare."

    // Spiegazione generale della vendita immediata: il toggle da solo dice SE
    // e' on o off ma non COSA fa.
    const val FALLBACK_EXPLANATION =
        "Se attivi la prenotazione diretta, i clienti e le strutture partner " +
            "possono prenotare e pagare subito la tua barca o il tuo tour nelle " +
            "date libere, senza chiederti conferma. Se resta spenta, ogni " +
            "richiesta arriva a te (o in gara) e confermi tu."

    // Etichetta breve dello stato, pronta per un riquadro compatto.
    fun stateLine(on: Boolean): String =
        if (on) ON_LINE else OFF_LINE

    // Titolo del dialog di conferma all'accensione. La verticale entra con
    // l'articolo, cosi' la frase suona umana.
    fun confirmTitle(v: DirectVertical): String =
        "Attivare la vendita immediata per ${v.withArticle}?"

    // Corpo del dialog di conferma: dice in chiaro COSA succede a ogni
    // richiesta, si paga e si prenota davvero senza ripassare da te.
    fun confirmMessage(v: DirectVertical): String =
        "Sei sicuro? Da adesso i clienti e le strutture partner potranno " +
            "prenotare e pagare subito ${v.subject} nelle date libere, senza " +
            "chiederti conferma. Verrai pagato alle condizioni del tuo listino: " +
            "tieni aggiornati prezzi e calendario, perché ogni data libera si " +
            "può vendere. Puoi spegnerla quando vuoi."

    // Serve conferma quando, e solo quando, si passa da spenta ad accesa.
    // Spegnere o ritentare non interrompe.
    fun needsConfirmation(old: Boolean, new: Boolean): Boolean = !old && new

    // 503 dal server: funzione non ancora disponibile.
    // Si mostra un copy dedicato, mai l'errore generico.
    fun isNotReady(e: Throwable): Boolean =
        (e as? SkipperApiException.Server)?.code == 503

    /**
     * Branches are tested top to bottom and the first match wins: a Server error with code 503
     * gets the not-ready text, while any other Server code or unknown Throwable falls through to
     * the generic retry message.
     */
    fun errorMessage(e: Throwable): String = when {
        e is SkipperApiException.Offline -> "Nessuna connessione a internet: impostazione non salvata."
        e is SkipperApiException.Unauthorized -> "Sessione scaduta, effettua di nuovo l'accesso."
        e is SkipperApiException.Forbidden -> "Il tuo account non può ancora cambiare questa impostazione."
        e is SkipperApiException.RateLimited -> "Troppe modifiche in poco tempo, riprova tra un minuto."
        // isNotReady uses a safe cast, so any non-Server error yields null, which never equals
        // 503.
        isNotReady(e) -> "Non ancora disponibile."
        else -> "Impostazione non salvata, riprova tra poco."
    }

    // Promemoria: compare se almeno una verticale e' spenta e non e' stato
    // chiuso.
    fun shouldRemind(settings: DirectBookingSettings?, dismissed: Boolean): Boolean =
        !dismissed && settings?.anyOff == true
}
