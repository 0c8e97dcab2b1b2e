/*
 * Shows a bottom sheet for one booking, loaded by id. The load runs in a coroutine tied to the id
 * and fills either the booking or an error message. Once the booking exists, the whole view is
 * handed to BkBookingSheet; until then a fallback sheet shows a spinner or the error. The two
 * private helpers forward to toggleDay with a fixed on or off direction, passing the sending
 * flag's current value and setters that write back into the sending and toast states.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Turns the day on from the home outings list.
private fun handleToggleDayOn(
    scope: CoroutineScope,
    apiClient: SkipperApi,
    state: CalendarState,
    date: String,
    onChanged: () -> Unit,
    sending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) = toggleDay(scope, apiClient, state, true, date, sending.value, { sending.value = it }, { toast.value = it }, onChanged)

// Turns the day off from the home outings list.
private fun handleToggleDayOff(
    scope: CoroutineScope,
    apiClient: SkipperApi,
    state: CalendarState,
    date: String,
    onChanged: () -> Unit,
    sending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) = toggleDay(scope, apiClient, state, false, date, sending.value, { sending.value = it }, { toast.value = it }, onChanged)

// Loads the booking by id and shows it in the booking sheet; until then a spinner,
// or the load error with a close button, is shown instead.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarBookingSheet(
    api: SkipperApi,
    bookingId: String,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
) {
    // Both values survive recomposition; while both are null the load is still running.
    var booking by remember { mutableStateOf<DepartureBooking?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on bookingId, so a new id cancels the running load and starts another.
    LaunchedEffect(bookingId) {
        try {
            booking = api.booking(bookingId).booking
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation, from a new id or from leaving the composition, stops
            // the coroutine instead of being caught below and shown as an error.
            throw exception
        } catch (exception: Exception) {
            // An exception with a null message still gets a readable fallback text.
            error = exception.message ?: "Prenotazione non caricata."
        }
    }
    // Copied to a local value because the delegated property cannot be smart-cast to non-null.
    val current = booking
    if (current != null) {
        // Remembered per onChanged so the adapter lambda stays the same across recompositions; the
        // submitted booking is ignored and only onChanged is called.
        val onSubmitted = remember(onChanged) { { _: DepartureBooking -> onChanged() } }
        BkBookingSheet(
            api,
            current,
            "Uscita privata",
            onSubmitted,
            onDismiss,
            onOpenChat,
        )
        // Returning here keeps the loading or error sheet from also being drawn.
        return
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BkColor.screen,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp)
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no error the spinner shows; a failed load replaces it with the message.
            val message = error
            if (message == null) {
                CircularProgressIndicator(
                    modifier = Modifier.testTag("cal-booking-loading"),
                    color = BkColor.azure,
                )
                Text(
                    "Carico la prenotazione…",
                    style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                )
            } else {
                Text(
                    message,
                    modifier = Modifier.testTag("cal-booking-error"),
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
                // The close button uses the same onDismiss as a swipe or outside tap.
                BkGhostButton("Chiudi", onDismiss, Modifier.padding(horizontal = 48.dp))
            }
        }
    }
}
