/*
 * The rules the calendar jobs rest on: the closure form's checks and shortcuts, closure day counts
 * and picker millis, month steps, and where a tapped outing leads.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.ClosureShortcut
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit with no Robolectric: these rules are pure functions of strings and dates.
 */
class CalendarRulesTest {
    /**
     * The first argument acts as today: a «Dal» before it is rejected and shortcuts reset to it.
     * Every form here covers all boats.
     */
    private fun form(from: String, to: String?) = ClosureFormState("2026-06-10", from, to, BoatSelection.All)

    @Test
    fun `the closure form reports one error at a time and submits only a valid range with new days`() {
        // An open range, with «Al» still unset, reports no error.
        assertNull(form("2026-06-10", null).validationError)
        // A date without zero padding fails the format check, which comes before the order checks.
        assertEquals("Date non valide.", form("2026-06-10", "2026-6-1").validationError)
        assertEquals("«Dal» non può essere prima di oggi.", form("2026-06-09", "2026-06-12").validationError)
        assertEquals("«Al» viene prima di «Dal».", form("2026-06-12", "2026-06-11").validationError)
        // latestTo is the furthest «Al» allowed. Because counts include both ends, it lies 399
        // days after «Dal», giving a count of 400.
        val latest = form("2026-06-10", null).latestTo!!
        assertEquals(400, ClosureDays.count("2026-06-10", latest))
        assertNull(form("2026-06-10", latest).validationError)
        // One day beyond latestTo trips the cap.
        assertEquals("Al massimo 400 giorni alla volta.", form("2026-06-10", LocalDate.parse(latest).plusDays(1).toString()).validationError)
        // canSubmit takes a count of days; with 0 even a valid range cannot be submitted.
        assertFalse(form("2026-06-10", "2026-06-12").canSubmit(0))
        assertTrue(form("2026-06-10", "2026-06-12").canSubmit(3))
    }

    @Test
    fun `a shortcut ending before «Dal» brings «Dal» back to today`() {
        // The shortcut ends before «Dal», so «Dal» falls back to today and the range becomes today
        // through the shortcut's end.
        val applied = form("2026-07-01", null).apply(ClosureShortcut("7d", "7 giorni", "2026-06-16"))
        assertEquals("2026-06-10" to "2026-06-16", applied.range)
        // A shortcut ending after «Dal» leaves «Dal» as it was.
        assertEquals("2026-07-01", form("2026-07-01", null).apply(ClosureShortcut("m", "Fine anno", "2026-12-31")).from)
    }

    @Test
    fun `closure days count both ends and survive the picker's millis`() {
        // Inclusive count: the 1st through the 3rd is 3 days.
        assertEquals(3, ClosureDays.count("2026-03-01", "2026-03-03"))
        // A reversed range counts 0, not a negative number.
        assertEquals(0, ClosureDays.count("2026-03-03", "2026-03-01"))
        // A day converted to picker millis and back comes out as the same day.
        assertEquals("2026-03-29", ClosureDays.fromMillis(ClosureDays.toMillis("2026-03-29")!!))
        // Stepping one month past December moves to January of the next year.
        assertEquals("2027-01", CalendarText.shiftMonth("2026-12", 1))
    }

    @Test
    fun `a tapped outing leads by its kind`() {
        // Builds an outing where only the kind varies.
        fun kind(k: String) = routeOf(CalendarOuting(id = "o", kind = k, title = "t", status = "confirmed", statusLabel = "ok"))
        // An unknown kind maps to null rather than to a fallback route.
        assertEquals(listOf(OutingRoute.Booking, OutingRoute.Departure, OutingRoute.Requests, OutingRoute.External, null),
            listOf("charter", "seat", "request", "external", "other").map(::kind))
    }
}
