/*
 * Marks the service's operator as paid through the API, then returns a confirmation message;
 * failures propagate to the caller.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.SkipperApi

/**
 * Segna come pagato l'operatore del servizio.
 */
suspend fun settleOperator(api: SkipperApi, serviceId: String): String {
    api.settle(serviceId, "operator")
    return "Operatore segnato pagato."
}
