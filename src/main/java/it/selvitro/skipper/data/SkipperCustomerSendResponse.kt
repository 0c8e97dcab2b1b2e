/*
 * Wraps one optional chat message; a missing field decodes as null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperCustomerSendResponse(
    val message: SkipperCustomerChatMessage? = null,
)
