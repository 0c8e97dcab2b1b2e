/*
 * Serializable inbox payload whose fields all have defaults, so absent keys decode to empty
 * values.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperInboxResponse(
    val items: List<SkipperInboxItem> = emptyList(),
    val unreadTotal: Int = 0,
    val customersUnavailable: Boolean = false,
)
