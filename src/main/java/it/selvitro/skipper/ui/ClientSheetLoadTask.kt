/*
 * Bundles an API client, a query and five shared Compose state holders so one suspend call can
 * run clientSheetContentLoad with them.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

internal class ClientSheetLoadTask(
    private val api: SkipperApi,
    private val query: ClientSheetQuery,
    private val notesDraft: MutableState<String>,
    private val sheet: MutableState<ClientSheet?>,
    private val loadError: MutableState<String?>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData?>,
) {
    /**
     * As a suspend operator, the task is run as task() from a coroutine or another suspend
     * function, and it finishes when the load call returns.
     */
    suspend operator fun invoke() {
        // The arguments are positional: keep this order matched to the callee's parameters.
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
