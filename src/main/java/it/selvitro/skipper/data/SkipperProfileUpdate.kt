/*
 * The operator's profile as the backend names its fields. The same shape is read back by
 * SkipperApi.profile(); password_confirm goes out only when the contact e-mail changes.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Suppress("PropertyName")
@Serializable
data class SkipperProfileUpdate(
    val business_name: String = "",
    val phone: String = "",
    val contact_email: String = "",
    val bio: String = "",
    val vat_number: String = "",
    val company_city: String = "",
    val iban: String = "",
    val password_confirm: String? = null,
)
