package it.selvitro.skipper

import androidx.compose.runtime.MutableState

import it.selvitro.skipper.data.CalendarOuting

/**
 * A function object that passes each CalendarOuting, with the four MutableState holders it keeps,
 * to loggedInOpenOuting. It can be used as a (CalendarOuting) -> Unit callback.
 */
private class OpenOutingReference27(private val departureKey: MutableState<String?>, private val extDetailId: MutableState<String?>, private val showRequests: MutableState<Boolean>, private val bookingId: MutableState<String?>): (CalendarOuting) -> Unit {
    override fun invoke(outing: CalendarOuting) {
        loggedInOpenOuting(departureKey, extDetailId, showRequests, bookingId, outing)
    }
}
