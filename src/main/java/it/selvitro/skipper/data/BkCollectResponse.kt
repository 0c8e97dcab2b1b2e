/*
 * Collect result; ok defaults to false, while alreadyCollected and booking stay null when missing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkCollectResponse(
    val ok: Boolean = false,
    val alreadyCollected: Boolean? = null,
    val booking: DepartureBooking? = null,
)
