/*
 * Wraps one recap acknowledgement as a no-argument callback. Invoking it hands ackRecap the recap
 * together with the scope, the sending marker, the error and answered maps and every conversation
 * state. Implementing () -> Unit lets an instance go wherever a plain lambda is expected, with the
 * recap fixed at construction.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperRecap
import kotlinx.coroutines.CoroutineScope

internal class ConversationRecapAck(
    private val recap: SkipperRecap,
    private val scope: CoroutineScope,
    private val recapSending: MutableState<String?>,
    private val api: SkipperApi,
    private val recapErrors: MutableState<Map<String, String>>,
    private val recapAnswered: MutableState<Map<String, SkipperRecap>>,
    private val target: SkipperChatTarget,
    private val adminThreadId: MutableState<String?>,
    private val messages: MutableState<List<SkipperChatMessage>>,
    private val title: MutableState<String?>,
    private val subtitle: MutableState<String?>,
    private val closed: MutableState<Boolean>,
    private val otherReadUpTo: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The recap is passed last, after the conversation states, and this order must match
     * ackRecap's parameter list.
     */
    override fun invoke() = ackRecap(
        scope, recapSending, api, recapErrors, recapAnswered,
        target, adminThreadId, messages, title, subtitle,
        closed, otherReadUpTo, errorMessage, loaded,
        recap,
    )
}
