package it.selvitro.skipper

import androidx.compose.runtime.MutableState

import it.selvitro.skipper.data.CalendarOuting

/**
 * A function object that forwards each CalendarOuting, together with its four held MutableState
 * holders, to loggedInOpenOuting. It can be passed wherever a (CalendarOuting) -> Unit is
 * expected.
 */
private class OpenOutingReference(private val departureKey: MutableState<String?>, private val extDetailId: MutableState<String?>, private val showRequests: MutableState<Boolean>, private val bookingId: MutableState<String?>): (CalendarOuting) -> Unit {
    override fun invoke(outing: CalendarOuting) {
        loggedInOpenOuting(departureKey, extDetailId, showRequests, bookingId, outing)
    }
}
