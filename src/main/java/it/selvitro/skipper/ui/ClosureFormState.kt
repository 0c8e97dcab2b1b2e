/*
 * Holds the closure form's today, «Dal», optional «Al» and boat selection, and works out the error
 * to show, the valid range, the latest allowed «Al» and whether submit is allowed. Dates are
 * compared as strings, which follows date order for well-formed YYYY-MM-DD values. range and
 * canSubmit both depend on validationError returning null.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.ClosureShortcut

/** Stato del modulo per chiudere un periodo. */
data class ClosureFormState(
    val today: String,
    val from: String,
    val to: String?,
    val selection: BoatSelection,
) {

    /** Applica un periodo rapido: se la sua fine viene prima del
     *  «Dal», il «Dal» torna a oggi. */
    fun apply(s: ClosureShortcut): ClosureFormState =
        copy(to = s.to, from = if (s.to < from) today else from)

    /** L'errore da mostrare accanto ai campi. Null se il periodo è
     *  buono o se «Al» non è ancora scelto. */
    val validationError: String?
        get() {
            // With no «Al» chosen yet there is nothing to report.
            val to = to ?: return null
            if (!ClosureDays.isValid(from) || !ClosureDays.isValid(to)) {
                return "Date non valide."
            }
            // The checks run in order and return on the first failure, so only one message is
            // shown at a time.
            if (from < today) return "«Dal» non può essere prima di oggi."
            if (to < from) return "«Al» viene prima di «Dal»."
            // Example: 2026-01-01 to 2027-02-05 counts 401 days and fails, while ending on
            // 2027-02-04, which is latestTo, gives exactly 400.
            if (ClosureDays.count(from, to) > ClosureDays.MAX_RANGE) {
                return "Al massimo ${ClosureDays.MAX_RANGE} giorni alla volta."
            }
            return null
        }

    /** Il periodo scelto, se valido. */
    val range: Pair<String, String>?
        get() = to?.takeIf { validationError == null }?.let { from to it }

    /** Ultimo «Al» possibile: MAX_RANGE giorni dal «Dal», estremi
     *  inclusi. Null se il «Dal» non è leggibile. */
    val latestTo: String?
        get() = ClosureDays.parse(from)
            ?.plusDays((ClosureDays.MAX_RANGE - 1).toLong())
            ?.toString()

    /** Testo del bottone di invio. */
    fun ctaLabel(newDays: Int?): String = ClosureTexts.cta(newDays)

    /** Invia solo a periodo valido e con giorni davvero da chiudere. */
    fun canSubmit(newDays: Int?): Boolean = range != null && (newDays ?: 0) > 0
}
