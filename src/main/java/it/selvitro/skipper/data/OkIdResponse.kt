/*
 * Serializable reply with an optional id; an absent ok field decodes as true.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class OkIdResponse(val ok: Boolean = true, val id: String? = null)
