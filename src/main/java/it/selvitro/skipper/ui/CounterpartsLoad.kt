/*
 * Forwards its arguments to loadCounterpartsScreen, which is given the API plus states for the
 * counterpart list, error text and toast.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi

private suspend fun loadCounterparts(
    api: SkipperApi,
    items: MutableState<List<Counterpart>>,
    loadError: MutableState<String>,
    toast: MutableState<BkToastData>,
) = loadCounterpartsScreen(api, items, loadError, toast)
