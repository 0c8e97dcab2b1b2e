/*
 * Serializable format entry with label, start and end strings, and two optional prices.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatFormat(
    val format: String,
    val label: String,
    val start: String,
    val end: String,
    val price: Double? = null,
    val netPrice: Double? = null
)
