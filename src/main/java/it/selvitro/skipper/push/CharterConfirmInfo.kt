/*
 * Holds a charter confirmation decoded by kotlinx.serialization; only id, ref and state are
 * required, other fields take defaults.
 */
package it.selvitro.skipper.push

import kotlinx.serialization.Serializable

/**
 * Absent prices decode as 0.0 and absent status as an empty string.
 */
@Serializable
data class CharterConfirmInfo(
    val id: String,
    val ref: String,
    val boatName: String? = null,
    val port: String? = null,
    val date: String? = null,
    val guests: Int? = null,
    val priceTotal: Double = 0.0,
    val priceNet: Double = 0.0,
    val message: String? = null,
    val state: String,
    val status: String = ""
)
