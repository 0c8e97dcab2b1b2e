/*
 * Settings patch body whose two fields are optional and default to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingsPatchBody(
    val homePort: String? = null,
    val fuelPricePerLiter: Double? = null
)
