package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope

// Coroutine block that loads the price list for the given boat.
internal fun listinoLoadAction(
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    state: MutableState<ListinoFormState>,
    loadError: MutableState<String?>
): suspend CoroutineScope.() -> Unit = {
    listinoSectionLoad(api, boatId, onToast, state, loadError)
}
