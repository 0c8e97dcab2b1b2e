/*
 * Turns a client sheet load into a suspend callable object by storing its inputs and shared state
 * and forwarding them to clientSheetContentLoad.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

internal class ClientSheetLoadTask6(
    private val api: SkipperApi,
    private val query: ClientSheetQuery,
    private val notesDraft: MutableState<String>,
    private val sheet: MutableState<ClientSheet>,
    private val loadError: MutableState<String>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData>,
) {
    /**
     * Each call starts a fresh load with the stored inputs, so invoking it twice runs
     * clientSheetContentLoad twice against the same state holders.
     */
    suspend operator fun invoke() {
        // Passes the stored values through unchanged, with notesDraft kept before loadError
        // because the two share a type the compiler cannot tell apart.
        clientSheetContentLoad(
            api,
            query,
            notesDraft,
            sheet,
            loadError,
            migrationPending,
            toast
        )
    }
}
