/*
 * The backend's answer to a confirm or decline. outcome is "confirmed", "declined", "manual" or
 * "already_handled"; any other value, or none, leaves detail as the text to show.
 */
package it.selvitro.skipper.push

import kotlinx.serialization.Serializable

@Serializable
data class CharterConfirmResult(
    val outcome: String? = null,
    val detail: String? = null,
)
