/*
 * Reloads the fleet through loadFleet and keeps isRefreshing true for that whole reload.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi

suspend fun refreshFleet(
    api: SkipperApi,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    boats: androidx.compose.runtime.MutableState<List<FleetBoat>>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    products: androidx.compose.runtime.MutableState<List<BoatProductRow>>,
) {
    // Set before the suspending load so observers of isRefreshing see it during the entire call.
    isRefreshing.value = true
    loadFleet(api, isLoading, boats, errorMessage, products)
    // Reached only after loadFleet returns normally.
    isRefreshing.value = false
}
