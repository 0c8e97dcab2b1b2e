/*
 * Four mutually exclusive phases; only Failed carries data, a message string.
 */
package it.selvitro.skipper.ui

internal sealed interface DirectPhase {
    data object Loading : DirectPhase
    data object Ready : DirectPhase
    data object NotReady : DirectPhase
    data class Failed(val message: String) : DirectPhase
}
