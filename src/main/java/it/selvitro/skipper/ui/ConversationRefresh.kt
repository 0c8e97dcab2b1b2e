/*
 * Runs one conversation reload on demand. It writes into the same thread id, message, title,
 * subtitle, closed, read-marker, error and loaded states as the poller. It sets refreshing to true
 * first and back to false once skipperConversationScreenReload returns.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget

internal class ConversationRefresh(
    private val refreshing: MutableState<Boolean>,
    private val target: SkipperChatTarget,
    private val api: SkipperApi,
    private val adminThreadId: MutableState<String?>,
    private val messages: MutableState<List<SkipperChatMessage>>,
    private val title: MutableState<String?>,
    private val subtitle: MutableState<String?>,
    private val closed: MutableState<Boolean>,
    private val otherReadUpTo: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) {
    suspend fun run() {
        // Set before the suspending call, so the flag stays visible through the whole reload.
        refreshing.value = true
        skipperConversationScreenReload(
            target, api, adminThreadId, messages, title, subtitle,
            closed, otherReadUpTo, errorMessage, loaded,
        )
        refreshing.value = false
    }
}
