/*
 * Serializable record pairing a key and a label with a target string; all three fields are
 * required when decoding.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureShortcut(
    val key: String,
    val label: String,
    val to: String,
)
