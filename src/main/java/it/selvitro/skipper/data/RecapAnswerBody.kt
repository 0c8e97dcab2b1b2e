/*
 * Serializable body with a required action and optional serviceId and note, both defaulting to
 * null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RecapAnswerBody(
    val action: String,
    val serviceId: String? = null,
    val note: String? = null,
)
