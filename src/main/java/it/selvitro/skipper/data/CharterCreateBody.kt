/*
 * Serializable request data for creating a charter; guest phone and email are optional and default
 * to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CharterCreateBody(
    val boatId: String,
    val date: String,
    val format: String,
    val guestName: String,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val guests: Int,
)
