/*
 * Carries the server's onboarding reply, decoded from JSON.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON decode as false or null.
 */
@Serializable
data class OnboardResponse(
    val ok: Boolean = false,
    val approved: Boolean = false,
    @SerialName("submission_id") val submissionId: String? = null,
)
