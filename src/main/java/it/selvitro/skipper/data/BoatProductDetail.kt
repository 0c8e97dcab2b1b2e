/*
 * Holds a boat product's details decoded with kotlinx.serialization; every field is a nullable
 * string defaulting to null, so absent keys decode without error.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake-case keys such as day_plan onto camel-case properties.
 */
@Serializable
data class BoatProductDetail(
    val id: String? = null,
    val name: String? = null,
    val destination: String? = null,
    @SerialName("service_type") val serviceType: String? = null,
    @SerialName("departure_point") val departurePoint: String? = null,
    val description: String? = null,
    val itinerary: String? = null,
    @SerialName("day_plan") val dayPlan: String? = null,
    val status: String? = null,
)
