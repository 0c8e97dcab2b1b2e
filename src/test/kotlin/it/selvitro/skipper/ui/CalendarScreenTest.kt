/*
 * The calendar as the logged-in root opens it, against the backend stand-in: a month and the next
 * one, one boat's outings picked by its chip, closing and reopening a day, a closure period for
 * one boat, and a booking's sheet opened from its outing (balance collected).
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.clickOn
import it.selvitro.stubs.str
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * AndroidJUnit4 on Robolectric with a small fixed screen, so some controls start off screen and
 * need performScrollTo.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CalendarScreenTest {
    /**
     * The outer rule, so the StubBackend and the base property exist before compose starts the
     * content.
     */
    private val backend = TestBackend()
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Counts the onMutated and onChanged callbacks; tests assert how many writes the screens
     * reported.
     */
    private var mutations = 0

    /** Signs the seed operator in and shows the calendar on [day] as the root does. */
    private fun open(day: String) {
        // Logs in against the rule's backend before composing, so the calendar's first load is
        // authorised.
        val api = signedInApi()
        // Wires the screens as the root does: tapping a booking outing stores its id, which
        // composes the sheet; dismissing the sheet clears the id and removes it.
        compose.setContent {
            var bookingId by remember { mutableStateOf<String?>(null) }
            // Only outings that routeOf sends to Booking open something here; taps on other kinds
            // are ignored.
            CalendarScreen(
                api, 0, "Mare Chiaro", onBack = {},
                onOpenOuting = { if (routeOf(it) == OutingRoute.Booking) bookingId = it.id },
                onOpenHours = {}, onNewOuting = {}, onMutated = { mutations++ }, initialDay = day,
            )
            bookingId?.let { id ->
                CalendarBookingSheet(api, id, onChanged = { mutations++ }, onDismiss = { bookingId = null })
            }
        }
    }

    /**
     * Uses fetchSemanticsNodes on all matches, so a node that is not there yet counts as absent
     * instead of throwing; gives up after 10 s.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Holds the log's lock while counting, since the backend may append calls while the test
     * reads.
     */
    private fun calls(path: String, query: (Map<String, String>) -> Boolean = { true }) =
        synchronized(backend.stub.log) { backend.stub.log.count { it.path == path && query(it.query) } }

    /**
     * first throws if no booking has that id.
     */
    private fun booking(id: String): JsonObject = backend.stub.table("bookings").first { it["id"].str() == id }

    @Test
    fun `a month shows the seeded outings and the next month is loaded`() {
        // The fixed day puts the seeded outings in the month shown.
        open("2027-06-12")
        compose.waitForText("Giulia Rossi")
        compose.onNodeWithTag("cal-outing-bk_1043").assertExists()
        compose.onNodeWithTag("cal-next").performClick()
        compose.waitForText("Luglio 2027")
        compose.onNodeWithTag("cal-day-2027-07-03").performClick()
        compose.waitForText("Anna Verdi")
        // Exactly one load of the next month: tapping a day inside it does not fetch the month
        // again.
        assertEquals(1, calls("api/skipper-app/calendar") { it["month"] == "2027-07" })
    }

    @Test
    fun `one boat's chip keeps the chips and shows that boat's outings until all boats are chosen again`() {
        open("2027-06-12")
        waitForTag("cal-outing-bk_1042")
        compose.onNodeWithTag("cal-chip-boat_2").performScrollTo().performClick()
        // The filtered reload is asynchronous, so the test waits for the other boat's outing to
        // disappear.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("cal-outing-bk_1042").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("cal-chip-boat_2").assertIsSelected()
        compose.onNodeWithTag("cal-outing-bk_1043").assertExists()
        compose.onNodeWithTag("cal-chip-all").performScrollTo().performClick()
        waitForTag("cal-outing-bk_1042")
        compose.onNodeWithTag("cal-outing-bk_1043").assertExists()
    }

    @Test
    fun `closing a day and reopening it shows the fresh calendar`() {
        // Ten days after today in Europe/Rome, so the day is never in the past when it is closed.
        val day = LocalDate.now(ZoneId.of("Europe/Rome")).plusDays(10).toString()
        open(day)
        waitForTag("cal-close-day")
        compose.onNodeWithTag("cal-close-day").performScrollTo().performClick()
        compose.waitForText("Giornata chiusa")
        compose.onNodeWithText("Giornata chiusa").performClick() // the toast, off the day panel
        waitForTag("cal-reopen")
        // Closing a day writes one closure row per boat, each starting on that day.
        assertEquals(backend.stub.table("boats").size, backend.stub.table("calendarClosures").count { it["from"].str() == day })
        compose.onNodeWithTag("cal-reopen").performScrollTo().performClick()
        compose.waitForText("Giornata riaperta")
        waitForTag("cal-close-day")
        // Reopening removes every closure row.
        assertTrue(backend.stub.table("calendarClosures").isEmpty())
        // Three calendar loads: the first one, then one after the close and one after the reopen.
        assertEquals(3, calls("api/skipper-app/calendar"))
        // Each of the two writes reported one mutation.
        assertEquals(2, mutations)
    }

    /** Opens the closure of Aurora from [today] and takes the 7-day shortcut. */
    private fun closeAuroraForAWeek(today: LocalDate) {
        open(today.toString())
        waitForTag("cal-chip-boat_3")
        // Picking the boat's chip first makes the closure form apply to that one boat.
        compose.onNodeWithTag("cal-chip-boat_3").performScrollTo().performClick()
        compose.onNodeWithTag("cal-close-period").performClick()
        waitForTag("closure-shortcut-7d")
        compose.onNodeWithTag("closure-shortcut-7d").performClick()
        // The submit label carries the day count, so its text confirms the shortcut took effect.
        compose.waitForText("Chiudi 7 giorni")
    }

    @Test
    fun `a period closed for one boat is listed and reopened`() {
        val today = LocalDate.now(ZoneId.of("Europe/Rome"))
        closeAuroraForAWeek(today)
        compose.onNodeWithTag("closure-submit").performClick()
        compose.waitForText("Aurora: chiusa per 7 giorni")
        val rows = backend.stub.table("calendarClosures")
        // One row, only for boat_3, ending six days after today: seven days counted inclusively.
        assertEquals(listOf("boat_3" to today.plusDays(6).toString()), rows.map { it["boatId"].str() to it["to"].str() })
        // The reopen control's tag joins the boat id and the period's start day.
        compose.onNodeWithTag("closure-reopen-boat_3|$today").performClick()
        compose.waitForText("Aurora: riaperta per 7 giorni")
        assertTrue(rows.isEmpty())
        assertEquals(2, mutations)
    }

    @Test
    fun `a day picked for «Al» ends the period there`() {
        val today = LocalDate.now(ZoneId.of("Europe/Rome"))
        closeAuroraForAWeek(today)
        // A day of the month that the picker opens on (the one of «Al»), next to «Al».
        val to = today.plusDays(6)
        // Takes the day before «Al», or the day after when «Al» is the 1st, so the picked day
        // stays in the month the picker opens on. If «Al» is the 1st, the 2nd is picked.
        val picked = if (to.dayOfMonth > 1) to.minusDays(1) else to.plusDays(1)
        compose.onNodeWithTag("closure-to").performClick()
        // Matches the picker's day label, which is written as month name, day and year in US
        // English.
        compose.clickOn(picked.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)))
        compose.onNodeWithTag("closure-date-confirm").performClick()
        // The label counts inclusively: a day five days after today gives 6 days.
        compose.waitForText("Chiudi ${ChronoUnit.DAYS.between(today, picked) + 1} giorni")
    }

    @Test
    fun `a booking's sheet marks the balance collected`() {
        open("2027-06-12")
        waitForTag("cal-outing-bk_1042")
        compose.onNodeWithTag("cal-outing-bk_1042").performScrollTo().performClick()
        // The balance text is formatted by euro, so the expected string is built the same way.
        compose.waitForText("Saldo a bordo ${euro(450.0)}")
        compose.onNodeWithTag("bk-collect").performClick()
        compose.waitForText("Segnare il saldo come incassato a bordo?")
        compose.onNodeWithTag("bk-collect-confirm").performClick()
        compose.waitForText("Saldo incassato")
        // The backend stores the flag as a boolean, which str renders as "true".
        assertEquals("true", booking("bk_1042")["balanceCollected"].str())
        // Exactly one write was reported, through the sheet's onChanged.
        assertEquals(1, mutations)
    }
}
