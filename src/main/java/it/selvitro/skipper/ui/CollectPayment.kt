/*
 * Parses the entered euro text, records that amount as collected on the service through the API,
 * then returns a confirmation message; any failure propagates to the caller.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi

/**
 * Incasso: converte il testo inserito in euro e registra l'importo sul servizio.
 */
suspend fun collectPayment(api: SkipperApi, serviceId: String, collectText: MutableState<String>): String {
    val amount = parseEuro(collectText.value)
    api.collectExtService(serviceId, amount)
    return "Incasso registrato."
}
