/*
 * Serializable bare acknowledgement; an absent ok field decodes as true.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
