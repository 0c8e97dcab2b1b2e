/*
 * loggedInOpenOuting: each kind of outing reaches the holder of its destination.
 */
package it.selvitro.skipper

import androidx.compose.runtime.mutableStateOf
import it.selvitro.skipper.data.CalendarOuting
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Calls loggedInOpenOuting once for each of five outing kinds, all against the same four state
 * holders. The charter, seat, request and external kinds each set their own holder. The unknown
 * kind changes none of them, so the final values are exactly those the four known kinds set.
 */
class LoggedInOpenOutingTest {
    @Test
    fun `each outing kind opens its own destination, an unknown one nothing`() {
        val departureKey = mutableStateOf<String?>(null)
        val extDetailId = mutableStateOf<String?>(null)
        val showRequests = mutableStateOf(false)
        val bookingId = mutableStateOf<String?>(null)
        for ((kind, id) in listOf("charter" to "bk_1", "seat" to "dep_1", "request" to "rq_1", "external" to "ext_1", "boh" to "x")) {
            loggedInOpenOuting(departureKey, extDetailId, showRequests, bookingId, CalendarOuting(id, kind, title = "", status = "", statusLabel = ""))
        }
        assertEquals(listOf("bk_1", "dep_1", true, "ext_1"), listOf(bookingId.value, departureKey.value, showRequests.value, extDetailId.value))
    }
}
