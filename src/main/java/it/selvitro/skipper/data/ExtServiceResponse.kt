/*
 * Wraps a required ExtService with an ok flag, true by default, and an optional warning.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ExtServiceResponse(
    val ok: Boolean = true,
    val service: ExtService,
    val warning: String? = null
)
