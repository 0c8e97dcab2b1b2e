/*
 * Serializable reply holding open GaraCard and mine MyGaraOffer lists, which are empty when
 * absent, plus an optional serverNow string.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class GareResponse(
    val open: List<GaraCard> = emptyList(),
    val mine: List<MyGaraOffer> = emptyList(),
    val serverNow: String? = null,
)
