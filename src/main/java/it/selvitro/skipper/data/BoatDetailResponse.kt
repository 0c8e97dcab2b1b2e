/*
 * Pairs boat detail with publish readiness; both default to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatDetailResponse(
    val boat: BoatDetail? = null,
    val readiness: PublishReadiness? = null,
)
