/*
 * Deletes the service through the API, notifies the caller of the change, then navigates back; any
 * exception is shown as a danger toast instead.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi

/** Elimina il servizio e torna indietro; in caso di errore mostra un toast. */
suspend fun deleteService(
    api: SkipperApi,
    serviceId: String,
    onMutated: () -> Unit,
    onBack: () -> Unit,
    toast: MutableState<BkToastData?>
) {
    try {
        api.deleteExtService(serviceId)
        // Runs only after the deletion succeeds; if it throws, onBack is skipped and the toast
        // appears.
        onMutated()
        onBack()
    } catch (e: Exception) {
        // Falls back to a generic message when the exception carries none.
        toast.value = BkToastData(e.message ?: "Operazione non riuscita.", BkChipTone.Danger)
    }
}
