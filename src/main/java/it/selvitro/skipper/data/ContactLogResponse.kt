/*
 * Serializable contact-log result in which a missing ok reads as true and a missing at as null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactLogResponse(
    val ok: Boolean = true,
    val at: String? = null,
)
