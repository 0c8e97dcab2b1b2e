/*
 * Describes one boat price record that kotlinx.serialization decodes from JSON, mapping its
 * snake_case keys onto these properties.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a JSON object missing any key still decodes.
 */
@Serializable
data class BoatProductPrice(
    @SerialName("boat_id") val boatId: String? = null,
    @SerialName("departure_point") val departurePoint: String? = null,
    @SerialName("net_price") val netPrice: Double? = null,
    @SerialName("distance_nm") val distanceNm: Double? = null,
    val duration: String? = null
)
