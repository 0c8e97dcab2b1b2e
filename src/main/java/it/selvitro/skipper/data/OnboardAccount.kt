/*
 * The account part of the operator's self-signup.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardAccount(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val password: String,
)
