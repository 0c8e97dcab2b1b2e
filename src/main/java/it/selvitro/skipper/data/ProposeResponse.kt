/*
 * Serializable reply with id and status; existing falls back to false when absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ProposeResponse(val id: String, val status: String, val existing: Boolean = false)
