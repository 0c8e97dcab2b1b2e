/*
 * Describes one boat route for kotlinx.serialization; every field defaults to null, so a key that
 * is absent during decoding leaves its property null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys such as net_price to camelCase properties; the other properties
 * use their own names as keys.
 */
@Serializable
data class BoatRouteDto(
    val destination: String? = null,
    val from: String? = null,
    val duration: String? = null,
    @SerialName("net_price") val netPrice: Double? = null,
    val nm: Double? = null,
    @SerialName("fuel_est") val fuelEst: Double? = null,
    val highlights: String? = null,
    val itinerary: String? = null,
    @SerialName("day_plan") val dayPlan: String? = null,
)
