/*
 * Turns a failed operator API call into an exception whose message is built by ClientVoucherText;
 * two flags pick out specific status and code pairs.
 */
package it.selvitro.skipper.data

import it.selvitro.skipper.ui.ClientVoucherText

/**
 * Richiesta API non a buon fine: stato HTTP, `code` e messaggio del server,
 * con eventuale email mancante e limiti dell'importo netto.
 */
class OperatorApiFault(
    val status: Int,
    val code: String?,
    val serverMessage: String?,
    val emailMissing: Boolean = false,
    val minNet: Double? = null,
    val maxNet: Double? = null,
) : Exception(
    ClientVoucherText.faultMessage(status, code, serverMessage, emailMissing),
) {
    /**
     * True only for HTTP 409 with exactly this code.
     */
    val isStaleVersion: Boolean
        get() = status == 409 && code == "versione_superata"

    /**
     * Needs both status 503 and the matching code.
     */
    val isMigrationPending: Boolean
        get() = status == 503 && code == "migration_pending"
}
