package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Booking-chat thread with its booking and messages. */
@Serializable
data class SkipperBookingChatResponse(
    val title: String? = null,
    val kind: String? = null,
    val closed: Boolean = false,
    val booking: SkipperChatBooking? = null,
    val otherReadUpTo: String? = null,
    val messages: List<SkipperAdminChatMessage> = emptyList(),
)
