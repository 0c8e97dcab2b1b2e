/*
 * Captures everything clientSheetContentLoad needs, so a caller can start a client sheet load
 * later with one suspend call and no arguments.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * None of the state holders are copied; the task and its creator share the same objects, so
 * updates reach the UI that reads them.
 */
internal class ClientSheetLoadTask5(
    private val api: SkipperApi,
    private val query: ClientSheetQuery,
    private val notesDraft: MutableState<String>,
    private val sheet: MutableState<ClientSheet>,
    private val loadError: MutableState<String>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData>,
) {
    suspend operator fun invoke() {
        // The order is fixed: notesDraft comes before loadError, and both have the same type, so
        // the compiler cannot catch a swap.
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
