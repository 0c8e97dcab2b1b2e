package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Price per departure point. */
@Serializable
data class BoatProductPriceInput(
    @SerialName("boat_id") val boatId: String,
    @SerialName("departure_point") val departurePoint: String,
    @SerialName("net_price") val netPrice: Double? = null,
    @SerialName("distance_nm") val distanceNm: Double? = null,
    val duration: String? = null,
)
