/*
 * Holds a charter-decision reply; missing keys leave ok false and outcome null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CharterDecisionResponse(
    val ok: Boolean = false,
    val outcome: String? = null,
)
