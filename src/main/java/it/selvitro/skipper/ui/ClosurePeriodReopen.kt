/*
 * Reopens a closure through the store and calls onChanged only when the store reports success, so
 * nothing refreshes after a failure.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClosureItem

/** Riapre la chiusura e avvisa solo se la riapertura è riuscita. */
suspend fun closurePeriodReopen(
    store: ClosurePeriodStore,
    item: ClosureItem,
    onChanged: () -> Unit,
) {
    if (store.reopen(item)) onChanged()
}
