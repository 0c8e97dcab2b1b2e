/*
 * One message of a customer conversation as the backend sends it; kind "system" or "proposal"
 * marks the non-text messages, and null is plain text.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperCustomerChatMessage(
    val id: String,
    val body: String,
    val mine: Boolean = false,
    val senderName: String? = null,
    val createdAt: String,
    val kind: String? = null,
)
