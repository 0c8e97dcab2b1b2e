/*
 * Serializable value pairing a port identifier with its display name.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelPort(
    val id: String,
    val name: String,
)
