/*
 * A callback that, when invoked, records its recap as the current recapProblem, replacing any
 * earlier value.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperRecap

internal class ConversationRecapProblemOpen(
    private val recap: SkipperRecap,
    private val recapProblem: MutableState<SkipperRecap?>,
) : () -> Unit {
    override fun invoke() {
        recapProblem.value = recap
    }
}
