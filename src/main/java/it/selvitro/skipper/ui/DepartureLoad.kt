/*
 * Delegates loading the departure named by departureKey to loadDepartureScreen, passing states for
 * loading, detail and error.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherHour

/**
 * Weather has its own hour, assessment and failed states, separate from the departure's
 * errorMessage.
 */
private suspend fun loadDeparture(
    api: SkipperApi,
    departureKey: String,
    isLoading: MutableState<Boolean>,
    detail: MutableState<DepartureDetail?>,
    errorMessage: MutableState<String?>,
    weatherHour: MutableState<WeatherHour?>,
    weatherAssessment: MutableState<String?>,
    weatherFailed: MutableState<Boolean>,
) = loadDepartureScreen(api, departureKey, isLoading, detail, errorMessage, weatherHour, weatherAssessment, weatherFailed)
