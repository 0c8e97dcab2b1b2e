/*
 * Wraps the problem sheet's send step as a zero-argument function object, capturing the coroutine
 * scope, the selection, note, sending and error states, the API, the recap and both callbacks, so
 * a caller can trigger the send without passing them.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperRecap
import kotlinx.coroutines.CoroutineScope

/** Reference to the problem sheet's send step. */
internal class SendAction(
    private val scope: CoroutineScope,
    private val selectedId: MutableState<String?>,
    private val noteState: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val api: SkipperApi,
    private val recap: SkipperRecap,
    private val onSent: (SkipperRecap) -> Unit,
    private val onGone: (String) -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call forwards every captured value unchanged, in constructor order, to
     * serviceRecapProblemSheetSend.
     */
    override fun invoke() = serviceRecapProblemSheetSend(
        scope, selectedId, noteState, sending, api, recap, onSent, onGone, error,
    )
}
