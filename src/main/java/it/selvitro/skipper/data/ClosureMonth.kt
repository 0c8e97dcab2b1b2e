package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Closure summary for one month: its key, display label and fill hint.
 */
@Serializable
data class ClosureMonth(
    val month: String,
    val label: String,
    val fill: String,
)
