package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Serializable summary of closures. Only [today] is required; every other field
 * falls back to an empty list, null or zero when it is missing.
 */
@Serializable
data class ClosuresSummary(
    val today: String,
    val boats: List<ClosureBoat> = emptyList(),
    val shortcuts: List<ClosureShortcut> = emptyList(),
    val closures: List<ClosureItem> = emptyList(),
    val newDays: Int? = null,
    val months: List<ClosureMonth> = emptyList(),
    val confirmed: List<ClosureConfirmed> = emptyList(),
    val pending: Int = 0,
    val externalServices: Int = 0,
    val notice: ClosureNotice? = null,
)
