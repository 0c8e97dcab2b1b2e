/*
 * Serializable fleet reply; a missing boats field decodes as an empty list, not null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FleetResponse(val boats: List<FleetBoat> = emptyList())
