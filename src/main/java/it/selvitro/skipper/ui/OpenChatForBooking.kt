/*
 * Opens the current booking's chat through the API and passes the returned thread id to the
 * callback, turning any failure into error text.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi

internal suspend fun openChatForBooking(
    api: SkipperApi,
    bookingState: MutableState<DepartureBooking>,
    openingChatState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onOpenChat: ((String) -> Unit)?,
) {
    try {
        // Without a chat callback there is nothing to open.
        val openChat = onOpenChat ?: return
        val response = api.openBookingChat(bookingState.value.id)
        openChat(response.threadId)
    } catch (error: Exception) {
        errorState.value = error.message ?: "Non sono riuscito ad aprire la chat."
    } finally {
        // This also runs after the early return, so the flag never stays set.
        openingChatState.value = false
    }
}
