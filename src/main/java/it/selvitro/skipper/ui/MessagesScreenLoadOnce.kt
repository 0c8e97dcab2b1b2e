/*
 * Loads the inbox a single time into the shared inbox and loadError states, with no repetition and
 * no progress flag.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperInboxResponse

internal class MessagesScreenLoadOnce(
    private val api: SkipperApi,
    private val inbox: MutableState<SkipperInboxResponse?>,
    private val loadError: MutableState<String?>,
) {
    suspend fun run() {
        loadMessages(api, inbox, loadError)
    }
}
