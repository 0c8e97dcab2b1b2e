/*
 * Renders one row of a lazy conversation list. A message that carries a recap becomes a
 * ServiceRecapCard, and any other message becomes a Bubble. On the recap path, the row picks the
 * fresher of the message's recap and a locally answered copy, then reads sending and error state
 * keyed by that recap's id. Sending (ConversationRecapAck) runs in scope: it marks the recap as
 * sending and clears its old error, then answers the recap positively through api. On success it
 * stores the answer and reloads the conversation, and on failure it records an error, then always
 * clears the sending mark.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperRecap
import it.selvitro.skipper.data.SkipperRecapLogic
import kotlinx.coroutines.CoroutineScope

class SkipperConversationScreenItemContent(val items: List<SkipperChatMessage>, val scope: CoroutineScope, val api: SkipperApi, val target: SkipperChatTarget, val readId: String?, val isBooking: Boolean, val recapAnswered: MutableState<Map<String, SkipperRecap>>, val recapSending: MutableState<String?>, val recapErrors: MutableState<Map<String, String>>, val adminThreadId: MutableState<String?>, val messages: MutableState<List<SkipperChatMessage>>, val title: MutableState<String?>, val subtitle: MutableState<String?>, val closed: MutableState<Boolean>, val otherReadUpTo: MutableState<String?>, val errorMessage: MutableState<String?>, val loaded: MutableState<Boolean>, val recapProblem: MutableState<SkipperRecap?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
      // items.get throws if index is outside items, so items must be the same list whose size the
      // lazy list was given.
      val m = items.get(index)
      val recap = m.recap
      if (recap != null) {
        // A locally answered copy of the recap may be newer than the one in the message
        val live = SkipperRecapLogic.freshest(recap, this.recapAnswered.value.get(recap.id))
        val time = SkipperChatLogic.bubbleTime(m.createdAt)
        val isSending = (this.recapSending.value == live.id)
        val error = this.recapErrors.value.get(live.id)
        // Confirms the recap, then reloads the conversation
        val send: () -> Unit = remember(this.scope, this.api, this.target, live) {
          // The action is remembered on scope, api, target and live, so a changed recap rebuilds
          // it, while the state holders are read through the fields each time it runs.
          ConversationRecapAck(live, scope, recapSending, api, recapErrors, recapAnswered, target, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded)
        }
        // Reporting a problem only stores the recap in recapProblem and sends nothing through
        // api.
        val problem: () -> Unit = remember(live) { ConversationRecapProblemOpen(live, recapProblem) }
        ServiceRecapCard(live, time, isSending, error, send, problem)
      } else {
        // The second argument is true just for the message whose id equals readId.
        Bubble(m, m.id == this.readId, this.isBooking)
      }
    }
}
