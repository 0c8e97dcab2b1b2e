/*
 * Serializable payload with one required threadId; decoding fails when it is absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkBookingChatOpen(val threadId: String)
