/*
 * Serializable booking summary for a chat; every field is nullable and defaults to null, so absent
 * JSON keys still decode.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperChatBooking(
    val ref: String? = null,
    val customerName: String? = null,
    val productName: String? = null,
    val date: String? = null,
    val time: String? = null,
    val guests: Int? = null,
    val subtitle: String? = null,
)
