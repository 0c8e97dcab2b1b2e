/*
 * Serializable request body in which kind and id are required, while boatId and fromBoatId default
 * to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class AssignBoatBody(
    val kind: String,
    val id: String,
    val boatId: String? = null,
    val fromBoatId: String? = null,
)
