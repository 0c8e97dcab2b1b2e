/*
 * Records a payment collection for the current booking, merges the returned booking into shared
 * state and the listener, and signals the outcome through haptics before clearing the saving flag.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi

internal suspend fun collectBookingPayment(
    api: SkipperApi,
    bookingState: MutableState<DepartureBooking>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    haptics: (Boolean) -> Unit,
    onBookingChanged: (DepartureBooking) -> Unit,
) {
    try {
        val response = api.collectBooking(bookingState.value.id)
        // Keep the current service and the returned chat, falling back to the other side when missing.
        val updated = response.booking?.let {
            // For example, a local service plus a returned booking without a chat keeps both local
            // values.
            it.copy(service = bookingState.value.service ?: it.service, chat = it.chat ?: bookingState.value.chat)
        }
        // A response without a booking leaves state untouched but still counts as success.
        updated?.let {
            bookingState.value = it
            onBookingChanged(it)
        }
        haptics(true)
    } catch (error: Exception) {
        haptics(false)
        errorState.value = error.message ?: "Non sono riuscito a registrare l'incasso."
    } finally {
        savingState.value = false
    }
}
