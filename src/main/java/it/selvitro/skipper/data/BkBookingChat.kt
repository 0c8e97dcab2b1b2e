/*
 * Booking chat status; absent fields decode as unavailable with a null threadId.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkBookingChat(
    val available: Boolean = false,
    val threadId: String? = null,
)
