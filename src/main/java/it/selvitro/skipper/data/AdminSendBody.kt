/*
 * Serializable request body in which only body is required, since threadId and kind default to
 * null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminSendBody(
    val threadId: String? = null,
    val kind: String? = null,
    val body: String,
)
