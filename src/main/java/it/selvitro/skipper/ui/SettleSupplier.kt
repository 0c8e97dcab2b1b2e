/*
 * Settles the service's supplier account through the API and returns a confirmation message;
 * failures propagate to the caller.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.SkipperApi

/**
 * Salda la partita del fornitore del servizio.
 */
suspend fun settleSupplier(api: SkipperApi, serviceId: String): String {
    api.settle(serviceId, "supplier")
    return "Partita saldata."
}
