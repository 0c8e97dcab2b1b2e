/*
 * Bundles what a price-list save needs into a no-argument callable, so a handler can trigger a
 * save without holding the scope, API or state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope

/**
 * isSaving and loadError are passed as MutableState holders rather than values, so
 * listinoSectionSave receives the live holders.
 */
internal class ListinoSaveAction(
    private val scope: CoroutineScope,
    private val state: MutableState<ListinoFormState>,
    private val isSaving: MutableState<Boolean>,
    private val api: SkipperApi,
    private val boatId: String,
    private val onToast: (BkToastData) -> Unit,
    private val loadError: MutableState<String?>
) : () -> kotlin.Unit {
    /**
     * Every call reuses the same constructor arguments, including boatId.
     */
    override fun invoke() =
        listinoSectionSave(scope, state, isSaving, api, boatId, onToast, loadError)
}
