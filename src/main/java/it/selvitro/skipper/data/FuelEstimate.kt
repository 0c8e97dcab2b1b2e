/*
 * Holds a serializable set of optional distance, consumption, price and cost figures.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx decoding accepts input that omits any key.
 */
@Serializable
data class FuelEstimate(
    val oneWayNm: Double? = null,
    val nmEstimated: Boolean? = null,
    val totalNm: Double? = null,
    val litersPerNm: Double? = null,
    val pricePerLiter: Double? = null,
    val liters: Double? = null,
    val cost: Double? = null,
    val missing: String? = null,
)
