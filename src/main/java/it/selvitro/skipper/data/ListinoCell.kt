/*
 * Serializable cell keyed by departure, nullable destination and duration key, holding an active
 * flag and a nullable net value.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoCell(
    val departureId: String,
    val destinationId: String?,
    val durationKey: String,
    val active: Boolean,
    val net: Double?,
)
