/*
 * Wraps a form-state holder as a callable, so callers pass only a transform, never the
 * MutableState itself.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

// Applies a form-state transformation to the section's state holder.
internal class ListinoStateUpdater(private val state: MutableState<ListinoFormState>) :
    (kotlin.Function1<ListinoFormState, kotlin.Unit>) -> Unit {
    /**
     * Forwards the held state and the caller's transform to listinoSectionUpdate.
     */
    override fun invoke(transform: (ListinoFormState) -> Unit) = listinoSectionUpdate(state, transform)
}
