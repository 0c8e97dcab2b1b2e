/*
 * Describes one boat product decoded from serialized data, with how many prices it has.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; absent fields decode as null, and priceCount as zero.
 */
@Serializable
data class BoatProductRow(
    val id: String,
    val name: String? = null,
    val destination: String? = null,
    val status: String? = null,
    @SerialName("price_count") val priceCount: Int = 0,
)
