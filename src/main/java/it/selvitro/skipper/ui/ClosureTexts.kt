/*
 * Holds the closure page's fixed Italian texts and the helpers that build the breadcrumb, the
 * button label, headline words, month rows and screen-reader descriptions from counts and closure
 * data.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.ClosureMonth

/** Il copy della pagina, separato dal composable. */
object ClosureTexts {
    const val ENTRY = "Chiudi un periodo"
    const val ENTRY_CAPTION =
        "Ferma la vendita della barca per un periodo: inverno, lavori, uso privato."
    const val TITLE = "Chiudi un periodo"
    const val SUBTITLE =
        "Nei giorni chiusi la barca non si vende né sul sito né nelle app. " +
            "Le prenotazioni già confermate restano."

    /** Briciola della barra: «Calendario», col nome dell'operatore
     *  se c'è. */
    fun crumb(operatorName: String?): String {
        // Trimming makes a blank or whitespace-only name fall back to the plain label.
        val name = operatorName?.trim().orEmpty()
        return if (name.isEmpty()) "Calendario"
        else "Calendario · $name"
    }
    const val AVAILABILITY_SECTION = "Disponibilità"
    const val ACTIVE_LABEL = "Chiusure attive"
    const val BOAT_LABEL = "Barca"
    const val FROM_LABEL = "Dal"

    const val RANGE_LABEL = "Dal · al"
    const val TO_LABEL = "Al"
    const val CHOOSE = "Scegli"
    const val CONFIRM_DATE = "Conferma"
    const val DONE = "Fine"

    const val ALL_BOATS = "Tutte le mie barche"

    /** Testo del bottone: con i giorni da chiudere, se ce ne sono. */
    fun cta(newDays: Int?): String {
        // Null, zero or negative counts give the bare label, while 3 gives "Chiudi 3 giorni".
        val days = newDays?.takeIf { it > 0 } ?: return "Chiudi"
        return "Chiudi ${daysLabel(days)}"
    }

    /** Quanti giorni, al singolare o al plurale. */
    fun daysLabel(n: Int): String = if (n == 1) "1 giorno" else "$n giorni"

    /** Numero e parola del titolo; zero vuol dire già chiuso. */
    fun headline(newDays: Int): Pair<String, String?> = when (newDays) {
        // Zero gets the already-closed phrase and no second word. 1 gives "1 giorno" with
        // "chiuso", and 5 gives "5 giorni" with "chiusi".
        0 -> "già chiuso" to null
        else -> daysLabel(newDays) to (if (newDays == 1) "chiuso" else "chiusi")
    }

    const val NETWORK_ERROR = "Connessione non riuscita. Riprova tra un attimo."
    const val CHECKING = "Controllo…"
    const val LOADING = "Carico…"

    /** I mesi su righe da sei. */
    fun monthRows(months: List<ClosureMonth>): List<List<ClosureMonth>> =
        months.chunked(6)

    const val REOPEN = "Riapri"

    /** Descrizione per lo screen reader dell'azione che riapre, con
     *  il periodo e la barca. */
    fun reopenA11y(c: ClosureItem): String {
        // A one-day closure reads "del" and one spoken date. Otherwise both ends are read with
        // "dal … al". Unreadable dates are spoken as their raw text, through ClosureDays.spoken.
        val periodo = if (c.from == c.to) "del ${ClosureDays.spoken(c.from)}"
        else "dal ${ClosureDays.spoken(c.from)} al ${ClosureDays.spoken(c.to)}"
        return "Riapri chiusura $periodo di ${c.boatName}"
    }
}
