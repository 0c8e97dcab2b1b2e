/*
 * Holds one sheet query, its API client and the caller's state holders, and forwards them all to
 * clientSheetContentLoad when invoked.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * The holders are stored by reference, so any value the load function writes into them shows up in
 * the caller's state.
 */
internal class ClientSheetLoadTask3(
    private val api: SkipperApi,
    private val query: ClientSheetQuery,
    private val notesDraft: MutableState<String>,
    private val sheet: MutableState<ClientSheet>,
    private val loadError: MutableState<String>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData>,
) {
    suspend operator fun invoke() {
        // The arguments are positional; since notesDraft and loadError share a type, their order
        // is the only thing keeping them apart.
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
