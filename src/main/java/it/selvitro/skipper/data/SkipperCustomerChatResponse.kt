/*
 * Models one customer chat with its id and messages.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as null, or as an empty message list.
 */
@Serializable
data class SkipperCustomerChatResponse(
    val id: String,
    val boatName: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val messages: List<SkipperCustomerChatMessage> = emptyList(),
)
