package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * A single boat closure, from `from` to `to`, lasting `days` days.
 */
@Serializable
data class ClosureItem(
    val boatId: String,
    val boatName: String,
    val from: String,
    val to: String,
    val days: Int,
    val label: String,
) {
    /**
     * Identity built from the boat and the closure's start date.
     */
    val id: String
        get() = "$boatId|$from"
}
