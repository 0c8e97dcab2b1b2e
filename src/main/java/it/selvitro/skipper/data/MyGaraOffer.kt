/*
 * Holds one serializable offer record with its net amount and status.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Input without jobId, offerId, net or status fails to decode; the other fields default to null.
 */
@Serializable
data class MyGaraOffer(
    val jobId: String,
    val offerId: String,
    val inventoryId: String? = null,
    val net: Double,
    val status: String,
    val lossReason: String? = null,
    val summary: String? = null,
    val origin: String? = null,
    val maxNet: Double? = null,
)
