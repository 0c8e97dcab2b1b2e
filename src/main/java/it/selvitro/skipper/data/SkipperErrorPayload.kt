/*
 * Holds a serializable error body and chooses its display text.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperErrorPayload(
    val error: String? = null,
    val message: String? = null,
    val missing: List<String> = emptyList(),
) {
    /**
     * An empty or null message falls back to error, which may be null.
     */
    val text: String?
        get() = message?.takeIf { it.isNotEmpty() } ?: error
}
