/*
 * Serializable boat record holding an id, name and seat count.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarBoat(
    val id: String,
    val name: String,
    val seats: Int = 0
)
