/*
 * Reloads the inbox into the shared inbox and loadError states every 30 seconds, for as long as
 * its coroutine runs.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperInboxResponse
import kotlinx.coroutines.delay

internal class MessagesScreenPoller(
    private val api: SkipperApi,
    private val inbox: MutableState<SkipperInboxResponse?>,
    private val loadError: MutableState<String?>,
) {
    suspend fun run() {
        while (true) {
            // The first load runs at once, before any wait.
            loadMessages(api, inbox, loadError)
            delay(30_000)
        }
    }
}
