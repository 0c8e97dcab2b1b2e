/*
 * The operator's settings: the home port as typed, the port it resolved to (forecasts and routes
 * use that one) and the diesel price per litre.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperSettings(
    val homePort: String? = null,
    val homePortResolved: String? = null,
    val fuelPricePerLiter: Double? = null,
)
