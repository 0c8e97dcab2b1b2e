package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * A notice shown alongside closures: a tone plus its text.
 */
@Serializable
data class ClosureNotice(
    val tone: String,
    val text: String,
)
