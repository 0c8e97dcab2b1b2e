/*
 * Submits the store's closure and calls onChanged only on success.
 */
package it.selvitro.skipper.ui

/** Invia la chiusura e avvisa solo se l'invio è riuscito. */
suspend fun closurePeriodSubmit(store: ClosurePeriodStore, onChanged: () -> Unit) {
    if (store.submit()) onChanged()
}
