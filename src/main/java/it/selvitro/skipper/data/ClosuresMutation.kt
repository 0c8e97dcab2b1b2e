/*
 * Serializable mutation result whose fields all have defaults, so absent keys decode as false,
 * zero or empty.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosuresMutation(
    val ok: Boolean = false,
    val days: Int = 0,
    val boats: Int = 0,
    val closures: List<ClosureItem> = emptyList(),
    val message: String = "",
)
