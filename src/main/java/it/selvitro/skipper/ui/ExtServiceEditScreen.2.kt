/*
 * Collects the values of an external-service edit form from Compose state holders and sends them
 * to SkipperApi as a create or an update, plus small setters for dates and charter format. Data
 * moves from the MutableState parameters into a key/value map. That map goes through
 * withGuestLocale and is sent inside a coroutine started on the caller's scope. The result then
 * drives a toast, the onSaved callback, and either a warning or a delayed return via onBack.
 * isSubmitting and errorMessage are shared with the screen: the submit call sets both before
 * launching, and the coroutine clears isSubmitting on every outcome.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each of these readers returns the current value of the holder it is given, with no write or side
 * effect.
 */
private fun fleetBoatsOf(state: MutableState<List<FleetBoat>>): List<FleetBoat> = state.value

private fun counterpartsOf(state: MutableState<List<Counterpart>>): List<Counterpart> = state.value

private fun boatProductRowsOf(state: MutableState<List<BoatProductRow>>): List<BoatProductRow> = state.value

private fun selectedSlotValue(state: MutableState<String?>): String? = state.value

private fun kindValue(state: MutableState<String?>): String? = state.value

private fun dateValue(state: MutableState<String?>): String? = state.value

private fun supplierTypeValue(state: MutableState<String?>): String? = state.value

private fun fleetIdValue(state: MutableState<String?>): String? = state.value

private fun operatorIdValue(state: MutableState<String?>): String? = state.value

private fun operatorCostValue(state: MutableState<String?>): String? = state.value

private fun charterFormatValue(state: MutableState<String?>): String? = state.value

private fun selectedOptionValue(state: MutableState<String?>): String? = state.value

private fun durationValue(state: MutableIntState): Int = state.intValue

private fun boatProductIdValue(state: MutableState<String?>): String? = state.value

private fun routeFromValue(state: MutableState<String>): String = state.value

private fun routeToValue(state: MutableState<String>): String = state.value

private fun paxValue(state: MutableIntState): Int = state.intValue

private fun guestNameValue(state: MutableState<String>): String = state.value

private fun guestPhoneValue(state: MutableState<String>): String = state.value

private fun guestEmailValue(state: MutableState<String>): String = state.value

private fun guestLocaleValue(state: MutableState<String?>): String? = state.value

private fun supplierIdValue(state: MutableState<String?>): String? = state.value

private fun supplierDueDateValue(state: MutableState<String?>): String? = state.value

private fun priceValue(state: MutableState<String?>): String? = state.value

private fun balanceValue(state: MutableState<String?>): String? = state.value

private fun notesValue(state: MutableState<String>): String = state.value

private fun isSubmittingValue(state: MutableState<Boolean>): Boolean = state.value

private fun draftNoteValue(state: MutableState<String?>): String? = state.value

private fun toastValue(state: MutableState<BkToastData?>): BkToastData? = state.value

private fun saveWarningTextValue(state: MutableState<String?>): String? = state.value

/**
 * Writes the flag unconditionally, so repeated calls with the same value just leave it as is.
 */
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Persists the form, updating [existing] or creating a new service. After a save it toasts and
 * calls [onSaved]; if the response carries a warning it shows the warning and stays, otherwise it
 * returns to the previous screen after a short pause.
 */
private fun submitExtService(
    scope: kotlinx.coroutines.CoroutineScope,
    errorMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    time: String,
    kind: MutableState<String?>,
    date: MutableState<String?>,
    supplierType: MutableState<String?>,
    fleetId: MutableState<String?>,
    operatorId: MutableState<String?>,
    operatorCost: MutableState<String?>,
    charterFormat: MutableState<String?>,
    durationMin: MutableIntState,
    boatProductId: MutableState<String?>,
    routeFrom: MutableState<String>,
    routeTo: MutableState<String>,
    pax: MutableIntState,
    guestName: MutableState<String>,
    guestPhone: MutableState<String>,
    guestEmail: MutableState<String>,
    supplierId: MutableState<String?>,
    supplierDueDate: MutableState<String?>,
    price: MutableState<String?>,
    balance: MutableState<String?>,
    notes: MutableState<String>,
    guestLocale: MutableState<String?>,
    existing: ExtService?,
    api: SkipperApi,
    onSaved: () -> Unit,
    onBack: () -> Unit,
    toast: MutableState<BkToastData?>,
    saveWarning: MutableState<String?>,
) {
    // Clearing the error first means a message from an earlier failed attempt is not shown next to
    // a new submission.
    errorMessage.value = null
    // Set synchronously, before the coroutine starts, so the screen is in its busy state as soon
    // as this function returns.
    isSubmitting.value = true
    // The map built below, together with guestLocale.value, is handed to withGuestLocale, and
    // whatever that returns is what the API call receives.
    var fields = withGuestLocale(
        buildMap {
            put("kind", kind.value)
            put("date", date.value)
            // Supplier: only the fields of the selected supplier type are sent.
            put(
                "fleetId",
                if (supplierType.value == "boat") fleetId.value else null,
            )
            put(
                "externalOperatorId",
                if (supplierType.value == "operator") operatorId.value else null,
            )
            // The operator cost is passed through parseEuro only for the operator supplier type;
            // for any other type the key is present with a null value.
            put(
                "externalOperatorCost",
                if (supplierType.value == "operator") {
                    parseEuro(operatorCost.value)
                } else {
                    null
                },
            )
            // Charter format is sent only when kind is "charter"; for a tour, for example, the key
            // holds null.
            put(
                "charterFormat",
                if (kind.value == "charter") charterFormat.value else null,
            )
            // Every kind except a charter carries a time and a duration.
            if (kind.value != "charter") {
                put("time", time)
                put("durationMin", durationMin.intValue)
            }
            // Only a "tour" carries a boat product id; every other kind sends null under this key.
            put(
                "boatProductId",
                if (kind.value == "tour") boatProductId.value else null,
            )
            // Free-text fields are trimmed, so "  Capri " is sent as "Capri". Blank input becomes
            // an empty string, not null.
            put("routeFrom", routeFrom.value.trim())
            put("routeTo", routeTo.value.trim())
            put("pax", pax.intValue)
            put("guestName", guestName.value.trim())
            put("guestPhone", guestPhone.value.trim())
            put("guestEmail", guestEmail.value.trim())
            put("supplierId", supplierId.value)
            // A due date left in state is dropped when no supplier is selected. With supplierId
            // null, supplierDueDate is sent as null whatever the date holder contains.
            put(
                "supplierDueDate",
                if (supplierId.value != null) supplierDueDate.value else null,
            )
            put("price", parseEuro(price.value))
            put("balanceAmount", parseEuro(balance.value))
            put("notes", notes.value.trim())
        },
        guestLocale.value,
    )
    // The request runs asynchronously, so submitExtService returns before the save finishes. The
    // map captured in fields is what is sent, even if the form changes meanwhile.
    scope.launch {
        try {
            // A non-null existing selects an update keyed by its id; otherwise a new service is
            // created.
            val result = if (existing != null) {
                api.updateExtService(existing.id, fields)
            } else {
                api.createExtService(fields)
            }
            toast.value = BkToastData(
                if (existing != null) "Servizio aggiornato." else "Servizio esterno salvato.",
                BkChipTone.Ok,
            )
            // onSaved runs before the warning check, so it is called both when the result has a
            // warning and when it does not.
            onSaved()
            // With a warning the screen stays open and onBack is not called here; dismissWarning
            // is the path that leaves.
            if (result.warning != null) {
                // Saved with a warning: stay on the screen and show it.
                saveWarning.value = result.warning
            } else {
                // Waits 1200 ms so the success toast is still showing on this screen before onBack
                // navigates away.
                delay(1200)
                onBack()
            }
        } catch (e: Exception) {
            // Any exception from the API call or the callbacks ends up here. When the exception
            // has no message, the fixed Italian fallback text is shown instead.
            errorMessage.value = e.message ?: "Operazione non riuscita."
        } finally {
            // Runs after success, warning or failure alike, so the busy state never stays on after
            // the coroutine ends.
            isSubmitting.value = false
        }
    }
}

/** Clears the save warning and returns to the previous screen. */
private fun dismissWarning(onBack: () -> Unit, saveWarning: MutableState<String?>) {
    // The warning is cleared before navigating, so it is not still set if the screen is shown
    // again.
    saveWarning.value = null
    onBack()
}

/** Sets the picked date (falling back to [dateOrNull]) and clears the submit error. */
private fun applyDateSuggestion(
    dateOrNull: String?,
    date: MutableState<String?>,
    errorMessage: MutableState<String?>,
    confirmedSuggestion: String?,
) {
    // The confirmed suggestion wins when present. If both it and dateOrNull are null, the date
    // becomes null.
    date.value = confirmedSuggestion ?: dateOrNull
    errorMessage.value = null
}

/** Sets the charter format and clears the submit error. */
private fun applyCharterFormat(
    format: String,
    charterFormat: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    charterFormat.value = format
    errorMessage.value = null
}

/** Sets the supplier due date to [isoDate] when checked, clears it otherwise. */
private fun applySupplierDue(sameAsPayment: Boolean, isoDate: String?, supplierDueDate: MutableState<String?>) {
    // With sameAsPayment true and isoDate "2024-06-01" the due date becomes "2024-06-01"; with
    // false it becomes null whatever isoDate is.
    supplierDueDate.value = if (sameAsPayment) isoDate else null
}

/** Sets the supplier due date from a date pick, falling back to [isoDate]. */
private fun applySupplierDate(isoDate: String?, pickedIso: String?, supplierDueDate: MutableState<String?>) {
    // A picked date overrides isoDate; only when nothing was picked does the due date fall back to
    // isoDate, which may itself be null.
    supplierDueDate.value = pickedIso ?: isoDate
}

/** A plain euro number without a trailing ".00", e.g. 850.0 → "850". */
fun plainEuro(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.2f".format(Locale.ITALY, value)
