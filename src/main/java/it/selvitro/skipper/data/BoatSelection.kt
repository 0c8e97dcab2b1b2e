/*
 * Represents a choice of boats: either all of them, or an explicit list of ids.
 */
package it.selvitro.skipper.data

sealed interface BoatSelection {
    data object All : BoatSelection

    data class Boats(val ids: List<String>) : BoatSelection
}
