/*
 * Keeps the open conversation current by calling skipperConversationScreenReload again and again with one
 * target and API. Each round writes into the same eight states: thread id, messages, title,
 * subtitle, closed flag, read marker, error and loaded flag. The loop has no exit of its own and
 * ends only when its coroutine is cancelled, which the suspending delay honours.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget
import kotlinx.coroutines.delay

/**
 * Polling a 8 s della conversazione aperta.
 */
internal class ConversationPoller(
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
        while (true) {
            // The first reload happens immediately, so each wait falls after a round.
            skipperConversationScreenReload(
                target, api, adminThreadId, messages, title, subtitle,
                closed, otherReadUpTo, errorMessage, loaded,
            )
            delay(8_000)
        }
    }
}
