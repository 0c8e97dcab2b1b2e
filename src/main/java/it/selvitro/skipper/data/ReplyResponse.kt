/*
 * Serializable reply result; a missing field decodes as ok false or an empty hostResponse.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ReplyResponse(
    val ok: Boolean = false,
    val hostResponse: String = "",
)
