/*
 * Carries a decoded boat product response holding one optional detail plus price and boat lists.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode to null or empty lists.
 */
@Serializable
data class BoatProductDetailResponse(
    val product: BoatProductDetail? = null,
    val prices: List<BoatProductPrice> = emptyList(),
    val boats: List<BoatProductBoat> = emptyList(),
)
