/*
 * Runs one inbox load into the inbox and loadError states, with refreshing held at true while it
 * runs.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperInboxResponse

internal class MessagesScreenRefresh(
    private val refreshing: MutableState<Boolean>,
    private val api: SkipperApi,
    private val inbox: MutableState<SkipperInboxResponse?>,
    private val loadError: MutableState<String?>,
) {
    suspend fun run() {
        // Set before the suspending call, so observers see the flag for the whole load.
        refreshing.value = true
        loadMessages(api, inbox, loadError)
        refreshing.value = false
    }
}
