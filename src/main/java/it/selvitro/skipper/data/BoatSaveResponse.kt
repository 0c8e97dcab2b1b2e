/*
 * Holds the outcome of a boat save, and defaulted fields let absent keys decode without failing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatSaveResponse(
    val ok: Boolean = false,
    val id: String? = null,
    val status: String? = null,
    val published: Boolean? = null,
    val missing: List<String> = emptyList(),
)
