/*
 * Pairs the current and new password in one serializable password-change payload.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(val currentPassword: String, val newPassword: String)
