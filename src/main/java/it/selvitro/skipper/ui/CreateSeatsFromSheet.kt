/*
 * Submits the seat form for a departure, then writes a summary of the created service to the
 * message state or the failure text to the error state. Haptics report the outcome, the change
 * callback runs only on success, and the submitting flag always clears.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi

internal suspend fun createSeatsFromSheet(
    api: SkipperApi,
    detail: DepartureDetail,
    nameState: MutableState<String>,
    guestsState: MutableIntState,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    notesState: MutableState<String>,
    priceValue: Double?,
    balanceValue: Double?,
    supplierState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    errorState: MutableState<String?>,
    haptics: (Boolean) -> Unit,
    onChanged: () -> Unit,
) {
    try {
        // Blank phone, email and notes go as null and a missing price as 0.0, while the name is
        // sent trimmed even when empty.
        val result = api.createSeats(
            detail.key,
            mapOf(
                "guestName" to nameState.value.trim(),
                "guestPhone" to phoneState.value.trim().ifEmpty { null },
                "guestEmail" to emailState.value.trim().ifEmpty { null },
                "guests" to guestsState.intValue,
                "notes" to notesState.value.trim().ifEmpty { null },
                "price" to (priceValue ?: 0.0),
                "balanceAmount" to balanceValue,
                "supplierId" to supplierState.value,
            ),
        )
        val service = result.service
        // Unset pax falls back to the form's guest count and unset balance to the price, so price
        // 120 without a balance shows 120 to collect.
        messageState.value = "${service.pax ?: guestsState.intValue} posti · ${euro(service.price)} · ${service.supplierName ?: "Diretto"} · da incassare a bordo ${euro(service.balanceAmount ?: service.price)}"
        haptics(true)
        onChanged()
    } catch (error: Exception) {
        haptics(false)
        errorState.value = error.message ?: "Inserimento non riuscito."
    } finally {
        submittingState.value = false
    }
}
