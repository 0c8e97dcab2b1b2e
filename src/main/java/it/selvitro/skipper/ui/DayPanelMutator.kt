/*
 * Turns the day close/reopen action into a plain two-argument function. Callers then hold one
 * callable already bound to the scope, API, calendar state, callback, busy flag and toast.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi

import kotlinx.coroutines.CoroutineScope

/** Close or reopen one day: `close = true` closes it, false reopens it. */
internal class DayPanelMutator(
    private val scope: CoroutineScope,
    private val api: SkipperApi,
    private val state: CalendarState,
    private val onMutated: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val toast: MutableState<BkToastData?>,
) : (Boolean, String) -> Unit {
    /**
     * Forwards the flag and the day, with every captured dependency, to toggleDay.
     */
    override fun invoke(close: Boolean, day: String) =
        toggleDay(scope, api, state, close, day, busy.value, { busy.value = it }, { toast.value = it }, onMutated)
}
