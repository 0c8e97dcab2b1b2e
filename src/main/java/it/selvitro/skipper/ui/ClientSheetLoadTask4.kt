/*
 * Wraps a single client sheet load as a callable object, capturing the API, the query and the
 * caller-owned state until invoke runs it.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

internal class ClientSheetLoadTask4(
    private val api: SkipperApi,
    private val query: ClientSheetQuery,
    private val notesDraft: MutableState<String>,
    private val sheet: MutableState<ClientSheet>,
    private val loadError: MutableState<String>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData>,
) {
    /**
     * invoke adds no logic, error handling or retries of its own, so anything thrown by
     * clientSheetContentLoad reaches the caller unchanged.
     */
    suspend operator fun invoke() {
        // The two MutableState<String> arguments would not cause a type error if swapped, so their
        // order must track the callee's signature.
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
