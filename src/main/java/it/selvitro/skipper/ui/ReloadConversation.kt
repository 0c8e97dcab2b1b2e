/*
 * Passes its ten arguments unchanged to skipperConversationScreenReload, so awaiting it loads the
 * conversation for target through api and writes the outcome into the given state holders,
 * including errorMessage and loaded.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget

internal suspend fun reloadConversation(target: SkipperChatTarget, api: SkipperApi, adminThreadId: MutableState<String?>, messages: MutableState<List<SkipperChatMessage>>, title: MutableState<String?>, subtitle: MutableState<String?>, closed: MutableState<Boolean>, otherReadUpTo: MutableState<String?>, errorMessage: MutableState<String?>, loaded: MutableState<Boolean>) =
    skipperConversationScreenReload(target, api, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded)
