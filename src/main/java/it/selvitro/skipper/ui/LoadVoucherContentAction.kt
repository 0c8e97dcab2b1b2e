/*
 * A suspending entry point that passes the API, the service id and every screen MutableState,
 * unchanged and in the same order, to voucherContentLoad, adding no logic of its own.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.VoucherState

internal suspend fun loadVoucherContentAction(
    api: SkipperApi,
    serviceId: String,
    state: MutableState<VoucherState?>,
    form: MutableState<VoucherFormState?>,
    channelsChosen: MutableState<Boolean?>,
    sendEmail: MutableState<Boolean?>,
    sendWhatsApp: MutableState<Boolean?>,
    loadError: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) {
    voucherContentLoad(api, serviceId, state, form, channelsChosen, sendEmail, sendWhatsApp, loadError, toast)
}
