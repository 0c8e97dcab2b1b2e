/*
 * Keeps the sheet query, the API and the caller's mutable UI state together, then runs
 * clientSheetContentLoad with them when called as a suspend function.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * Every field is private and read-only, so one instance always loads with the same query and the
 * same set of state holders.
 */
internal class ClientSheetLoadTask5Second(
    private val api: SkipperApi,
    private val query: ClientSheetQuery,
    private val notesDraft: MutableState<String>,
    private val sheet: MutableState<ClientSheet>,
    private val loadError: MutableState<String>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData>,
) {
    suspend operator fun invoke() {
        // notesDraft and loadError are the same MutableState<String> type, so the call depends on
        // this order alone to keep them apart.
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
