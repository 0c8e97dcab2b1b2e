/*
 * Sends the current and new password to the API in one call. On success it shows an OK toast and
 * empties all three fields, including confirm, which is never sent. On failure it writes the
 * exception message, or a fallback, into error.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ChangePasswordBody
import it.selvitro.skipper.data.SkipperApi

/** Change password; on success shows a toast and clears the form fields. */
internal suspend fun changePasswordSubmit(
    api: SkipperApi,
    current: MutableState<String>,
    next: MutableState<String>,
    toast: MutableState<BkToastData?>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    try {
        api.changePassword(
            ChangePasswordBody(
                currentPassword = current.value, newPassword = next.value,
            ),
        )
        toast.value = BkToastData("Password aggiornata.", BkChipTone.Ok)
        current.value = ""; next.value = ""; confirm.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Cambio password non riuscito."
    } finally {
        // Runs on both paths, so the saving flag always drops once the call ends.
        isSaving.value = false
    }
}
