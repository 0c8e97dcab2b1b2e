/*
 * Holds the onboarding data that kotlinx.serialization turns to and from JSON, with account and
 * company details, boats, boat types and country.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only boatTypes and country lack defaults among the list and text fields, so decoding fails when
 * either key is missing.
 */
@Serializable
data class OnboardPayload(
    val account: OnboardAccount,
    val company: OnboardCompany,
    val boats: List<String> = emptyList(),
    val logo: String? = null,
    @SerialName("invite_token") val inviteToken: String = "",
    @SerialName("terms_accepted") val termsAccepted: Boolean = true,
    @SerialName("boat_types") val boatTypes: List<String>,
    val country: String,
    val website: String = "",
)
