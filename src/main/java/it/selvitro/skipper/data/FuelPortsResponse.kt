/*
 * Serializable wrapper for FuelPort entries; absent ports decode as empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelPortsResponse(
    val ports: List<FuelPort> = emptyList(),
)
