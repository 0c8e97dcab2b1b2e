/*
 * Brackets a reload of upcoming departures with the isRefreshing flag, setting it before
 * loadUpcomingDepartures runs and clearing it once that call returns.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.UpcomingDeparture

private suspend fun refreshDepartures(
    isRefreshing: MutableState<Boolean>,
    api: SkipperApi,
    isLoading: MutableState<Boolean>,
    departures: MutableState<List<UpcomingDeparture>>,
    errorMessage: MutableState<String?>,
) {
    isRefreshing.value = true
    // Because this call suspends, isRefreshing stays true for the whole load.
    loadUpcomingDepartures(api, isLoading, departures, errorMessage, false)
    isRefreshing.value = false
}
