/*
 * Serializable reply with an ok flag and offerId, each null when the field is missing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class GaraOfferResponse(
    val ok: Boolean? = null,
    val offerId: String? = null,
)
