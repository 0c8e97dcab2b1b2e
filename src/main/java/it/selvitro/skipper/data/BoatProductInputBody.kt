package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input body for a boat product. Multi-word fields are serialized under
 * snake_case names.
 */
@Serializable
data class BoatProductInputBody(
    val name: String,
    val destination: String? = null,
    @SerialName("service_type") val serviceType: String? = null,
    @SerialName("departure_point") val departurePoint: String? = null,
    val description: String? = null,
    val itinerary: String? = null,
    @SerialName("day_plan") val dayPlan: String? = null,
    val prices: List<BoatProductPriceInput> = emptyList(),
    val submit: Boolean = false,
)
