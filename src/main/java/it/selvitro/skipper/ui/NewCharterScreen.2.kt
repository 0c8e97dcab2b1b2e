/*
 * Reads and updates the new-charter form's Compose state holders through small accessor functions,
 * then sends the filled form to SkipperApi.createExtService as a charter. submit checks the boat,
 * format and net price, marks submission as running, and launches a coroutine in the caller's
 * scope. That coroutine posts the fields as a map, shows a toast built from the returned service,
 * and calls onCreated. If the response carries a warning, it is stored for display.
 * dismissSaveWarning later clears that warning and runs the dismissal callback.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each accessor takes the state holder as a parameter, so the caller owns every MutableState and
 * these functions keep no state of their own.
 */
private fun fleetBoats(state: MutableState<List<FleetBoat>>): List<FleetBoat> = state.value

private fun boatQuery(state: MutableState<String>): String = state.value

private fun boatFilter(state: MutableState<String>): String = state.value

private fun date(state: MutableState<String>): String = state.value

private fun format(state: MutableState<String?>): String? = state.value

private fun counterparts(state: MutableState<List<Counterpart>>): List<Counterpart> = state.value

private fun supplierId(state: MutableState<String>): String = state.value

private fun supplierQuery(state: MutableState<String>): String = state.value

private fun showSupplierMenu(state: MutableState<Boolean>): Boolean = state.value

private fun setShowSupplierMenu(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun guestQuery(state: MutableState<String>): String = state.value

private fun showGuestPicker(state: MutableState<Boolean>): Boolean = state.value

private fun setShowGuestPicker(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun guestFilter(state: MutableState<String>): String = state.value

private fun itinerary(state: MutableState<String>): String = state.value

private fun showDatePicker(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDatePicker(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun guestName(state: MutableState<String>): String = state.value

private fun guestPhone(state: MutableState<String>): String = state.value

/**
 * Reads intValue, the primitive accessor of MutableIntState, so the guest count is read without
 * boxing.
 */
private fun guests(state: MutableIntState): Int = state.intValue

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun submitError(state: MutableState<String?>): String? = state.value

private fun toast(state: MutableState<BkToastData?>): BkToastData? = state.value

private fun saveWarning(state: MutableState<String?>): String? = state.value

// Creates the charter as an external service; the boat and the net price must be set.
private fun submit(
  boat: FleetBoat?,
  net: Double?,
  scope: CoroutineScope,
  formatState: MutableState<String?>,
  submitErrorState: MutableState<String?>,
  isSubmittingState: MutableState<Boolean>,
  api: SkipperApi,
  balanceValue: Double?,
  clientValue: Double?,
  onCreated: () -> Unit,
  onBack: () -> Unit,
  dateState: MutableState<String>,
  supplierIdState: MutableState<String>,
  guestsState: MutableIntState,
  guestNameState: MutableState<String>,
  guestPhoneState: MutableState<String>,
  itineraryState: MutableState<String>,
  toastState: MutableState<BkToastData?>,
  saveWarningState: MutableState<String?>,
) {
  // A missing boat, format or net price returns before any state is touched, so no submitting flag
  // is set and no error is shown.
  if (boat == null) return
  val format = format(formatState) ?: return
  if (net == null) return

  // Clearing the previous error before raising the flag lets a retry start without the old message
  // on screen.
  setSubmitError(submitErrorState, null)
  setSubmitting(isSubmittingState, true)

  // The request runs in the caller's scope and holder references, so every later state change goes
  // to the same holders the form reads.
  scope.launch {
    try {
      // guestPhone and itinerary are trimmed and sent as null when blank, so "  " becomes null;
      // guestName is trimmed but sent even when empty.
      val response =
        api.createExtService(
          mapOf(
            "kind" to "charter",
            "date" to date(dateState),
            "fleetId" to boat.boatId,
            "charterFormat" to format,
            "supplierId" to supplierId(supplierIdState),
            "pax" to guests(guestsState),
            "guestName" to guestName(guestNameState).trim(),
            "guestPhone" to guestPhone(guestPhoneState).trim().ifEmpty { null },
            "price" to net,
            "balanceAmount" to balanceValue,
            "clientPrice" to clientValue,
            "itinerary" to itinerary(itineraryState).trim().ifEmpty { null },
          )
        )

      val service = response.service
      // When the service has no client price, clientPart is empty, and the toast reads only the
      // net price and the supplier, or "Diretto" when there is none.
      val clientPart = service.clientPrice?.let { " \u00b7 al cliente " + euro(it) } ?: ""

      setToast(
        toastState,
        BkToastData(
          "Barca bloccata \u00b7 netto " + euro(service.price) + clientPart + " \u00b7 " +
            (service.supplierName ?: "Diretto"),
          BkChipTone.Ok
        )
      )

      // onCreated runs before the warning check, so it fires on every successful creation.
      onCreated()

      // With a warning the screen stays open so it can be read; otherwise go back after a short pause.
      if (response.warning != null) {
        setSaveWarning(saveWarningState, response.warning)
      } else {
        delay(1200L)
        onBack()
      }
    } catch (e: Exception) {
      // Any exception stores its message, or a fixed fallback text when the message is null.
      setSubmitError(submitErrorState, e.message ?: "Creazione non riuscita.")
    } finally {
      // Runs after success and failure alike, so the submitting flag never stays raised.
      setSubmitting(isSubmittingState, false)
    }
  }
}

/**
 * The warning is cleared before onDismiss runs, so the callback already sees it gone.
 */
private fun dismissSaveWarning(onDismiss: () -> Unit, saveWarningState: MutableState<String?>) {
  setSaveWarning(saveWarningState, null)
  onDismiss()
}
