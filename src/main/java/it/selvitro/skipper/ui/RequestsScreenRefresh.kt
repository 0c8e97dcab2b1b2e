/*
 * Wraps one non-initial call to load with the isRefreshing flag, so the refresh indicator is on
 * while load runs; it passes load the api and the holders for loading, requests, error, gare and
 * skew.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.GareResponse
import it.selvitro.skipper.data.OpenRequestRow
import it.selvitro.skipper.data.SkipperApi

private suspend fun requestsScreenRefresh(
    isRefreshing: MutableState<Boolean>,
    api: SkipperApi,
    isLoading: MutableState<Boolean>,
    requests: MutableState<List<OpenRequestRow>>,
    errorMessage: MutableState<String?>,
    gare: MutableState<GareResponse?>,
    skewMillis: MutableState<Long>,
) {
    isRefreshing.value = true
    load(api, isLoading, requests, errorMessage, gare, skewMillis, initial = false)
    isRefreshing.value = false
}
