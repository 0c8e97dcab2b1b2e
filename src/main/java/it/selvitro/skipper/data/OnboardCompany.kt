/*
 * The company part of the operator's self-signup.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardCompany(
    val tradeName: String,
    val vatNumber: String,
    val address: String,
    val zipCode: String,
    val city: String,
    val province: String,
)
