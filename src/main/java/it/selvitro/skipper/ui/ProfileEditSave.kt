/*
 * Builds a profile update from the edited fields and sends it in one call. It runs onSaved only
 * after the call returns. A thrown exception puts its message, or a fallback, into error instead.
 * Only the business name and email are trimmed; the other fields go as given.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperProfileUpdate

/** Save the edited profile, iban included. */
internal suspend fun profileEditSave(
    api: SkipperApi,
    businessName: String,
    phone: String,
    email: String,
    bio: String,
    vatNumber: String,
    companyCity: String,
    iban: String,
    currentPassword: String,
    changedEmail: Boolean,
    error: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    onSaved: () -> Unit,
) {
    try {
        api.updateProfile(
            SkipperProfileUpdate(
                business_name = businessName.trim(),
                phone = phone,
                contact_email = email.trim(),
                bio = bio,
                vat_number = vatNumber,
                company_city = companyCity,
                iban = iban,
                // password_confirm only when the email actually changed.
                password_confirm = if (changedEmail) currentPassword else null,
            ),
        )
        onSaved()
    } catch (e: Exception) {
        error.value = e.message ?: "Salvataggio non riuscito."
    } finally {
        // Cleared in finally, so the saving state ends whether the update succeeded or failed.
        isSaving.value = false
    }
}
