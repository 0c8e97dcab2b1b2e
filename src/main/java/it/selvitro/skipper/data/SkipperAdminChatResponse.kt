/*
 * Carries an optional chat title and its messages, which default to an empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperAdminChatResponse(
    val title: String? = null,
    val messages: List<SkipperAdminChatMessage> = emptyList(),
)
