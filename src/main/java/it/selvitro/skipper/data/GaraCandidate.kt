/*
 * Serializable inventory candidate; photoUrl and listNet decode as null when absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class GaraCandidate(
    val inventoryId: String,
    val name: String,
    val photoUrl: String? = null,
    val listNet: Double? = null,
)
