/*
 * Serializable payload pairing a list of cells with a list of duration key strings.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoPutBody(
    val cells: List<ListinoCell>,
    val durations: List<String>,
)
