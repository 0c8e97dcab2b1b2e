/*
 * Planning, services of the day, departures and the new private outing against the backend
 * stand-in, each screen opened as the logged-in root opens it. The seeded day is 2027-08-05:
 * "Giro di Capri" on Grecale (09:30-14:30, Luca Neri's 3 seats), Sara Galli's pending sunset on
 * Libeccio and Paolo Riva's private outing without a boat (10:00). On 2027-06-12 the calendar's
 * bookings: Giulia Rossi on Aurora, Marco Bianchi's pending sunset on Maestrale.
 */
package it.selvitro.skipper.ui

import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.Held
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.awaitCall
import it.selvitro.skipper.releaseUnseen
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.clickOn
import it.selvitro.stubs.id
import it.selvitro.stubs.str
import it.selvitro.stubs.typeInto
import it.selvitro.stubs.with
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs on a 1280×800 dp mdpi screen, wider than the 360 dp screens of the other tests here.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PlanningTest {
    private val backend = TestBackend()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val api by lazy { signedInApi() }

    /**
     * Counts onMutated and onCreated calls. Tests compare it with 1 to check a change was reported
     * exactly once.
     */
    private var mutations = 0

    private fun row(table: String, id: String): JsonObject = backend.stub.table(table).single { it.id == id }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { condition() }

    /**
     * Like waitForText, but matching part of a node's text.
     */
    private fun waitForPart(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openPlanning() {
        // Starts on the seeded day with reload 0. One of that day's seeded guests marks the load
        // as done.
        compose.setContent { PlanningScreen(api, 0, onBack = {}, onOpenDeparture = {}, onMutated = { mutations++ }, initialDate = "2027-08-05") }
        compose.waitForText("Paolo Riva")
    }

    /**
     * A long press on a booking opens the "Sposta su…" menu. Lanes are picked by their label, boat
     * name and seats.
     */
    private fun moveTo(guest: String, lane: String) {
        compose.onNodeWithText(guest).performTouchInput { longClick() }
        compose.waitForText("Sposta su…")
        compose.clickOn(lane)
    }

    @Test
    fun `the planning shows the seeded day and saves a move to another boat`() {
        openPlanning()
        // The seeded private outing has no boat: it shows as "Non assegnata", and the header
        // counts one to assign.
        compose.onNodeWithText("Non assegnata").assertExists()
        compose.onNodeWithText("1 da assegnare").assertExists()
        // Departure and two charters; the outsourced tour counts as external only.
        compose.onNodeWithText("3 uscite · 1 esterna").assertExists()
        moveTo("Paolo Riva", "Libeccio · 6 posti")
        // The move is stored on bk_2003, reported once through onMutated, and the to-assign count
        // disappears.
        waitFor { row("bookings", "bk_2003")["boatId"].str() == "bt_libeccio" }
        waitFor { mutations == 1 }
        waitFor { compose.onAllNodesWithText("1 da assegnare").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `a calendar booking shows in its boat's lane`() {
        compose.setContent { PlanningScreen(api, 0, onBack = {}, onOpenDeparture = {}, onMutated = {}, initialDate = "2027-06-12") }
        compose.waitForText("Giulia Rossi")
        // The lane whose name stands nearest, up or down, to the booking's block.
        fun centerY(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.center.y
        val lanes = backend.stub.table("boats").map { it["name"].str()!! }
        for ((booking, boat) in listOf("bk_1042" to "Aurora", "bk_1043" to "Maestrale")) {
            val y = compose.onNodeWithTag("planning-block-$booking").fetchSemanticsNode().boundsInRoot.center.y
            // For each booking, the boat whose lane label lies nearest vertically to the booking's
            // block must be the booking's boat.
            assertEquals(boat, lanes.minBy { abs(centerY(it) - y) })
        }
    }

    @Test
    fun `a move onto a busy boat shows the backend's message and stays put`() {
        openPlanning()
        moveTo("Paolo Riva", "Grecale · 12 posti")
        // The backend's conflict message is shown as it is.
        compose.waitForText("Grecale è già impegnata dalle 09:30 alle 14:30.")
        // assertNull on the row means it still has no boatId key: the refused move changed
        // nothing.
        assertNull(row("bookings", "bk_2003")["boatId"])
        compose.onNodeWithText("1 da assegnare").assertExists()
    }

    @Test
    fun `a pending charter is approved`() {
        openPlanning()
        compose.clickOn("Sara Galli")
        compose.waitForText("Richiesta in attesa")
        compose.clickOn("Approva")
        compose.waitForText("Richiesta confermata.")
        assertEquals("confirmed", row("bookings", "bk_2002")["status"].str())
    }

    @Test
    fun `a declined charter leaves the grid`() {
        openPlanning()
        compose.clickOn("Sara Galli")
        compose.waitForText("Richiesta in attesa")
        compose.clickOn("Rifiuta")
        compose.waitForText("Richiesta rifiutata.")
        assertEquals("declined", row("bookings", "bk_2002")["status"].str())
        // A decline that went through is felt as a success.
        val view = (compose.activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(view).lastHapticFeedbackPerformed())
        // The declined booking leaves the grid.
        waitFor { compose.onAllNodesWithText("Sara Galli").fetchSemanticsNodes().isEmpty() }
    }

    /** The seeded day becomes today. */
    private fun seedToday() {
        // "Today" is taken in the Europe/Rome zone. Only rows on the seeded day are moved to it,
        // and other dates stay as they are.
        val today = LocalDate.now(ZoneId.of("Europe/Rome")).toString()
        for (name in listOf("departures", "bookings", "extServices")) {
            val rows = backend.stub.table(name)
            rows.replaceAll { if (it["date"].str() == "2027-08-05") it.with("date" to JsonPrimitive(today)) else it }
        }
    }

    @Test
    fun `today's services list the outings and the outsourced ones`() {
        seedToday()
        var opened: String? = null
        // Records the departure id the screen asks to open.
        compose.setContent { ServicesTodayScreen(api, 0, onBack = {}, onOpenDeparture = { opened = it }) }
        compose.waitForText("Giro di Capri")
        compose.onNodeWithText("Mare Blu Charter · Emma Fontana").assertExists()
        // The outsourced service is counted in its own "Affidate fuori" section.
        compose.onNodeWithText("Affidate fuori · 1").assertExists()
        compose.clickOn("Giro di Capri")
        waitFor { opened == "dep_capri" }
    }

    @Test
    fun `a reload or a refresh that ends after a step to another day leaves that day's services`() {
        seedToday()
        // The reload counter lives outside the content, so the test can bump it and recompose the
        // screen with a new value.
        val reload = mutableIntStateOf(0)
        compose.setContent { ServicesTodayScreen(api, reload.intValue, onBack = {}, onOpenDeparture = {}) }
        compose.waitForText("Giro di Capri")
        // Waits until the held services call has arrived, steps to the next day and waits for its
        // empty state. Only then does it release the held call through releaseUnseen, so the stale
        // reply lands after the day has changed.
        fun stepAway(held: Held) {
            compose.awaitCall(held)
            compose.onNodeWithContentDescription("Giorno successivo").performClick()
            compose.waitForText("Nessuna uscita in programma per questo giorno.")
            compose.releaseUnseen(held)
        }
        // The hold is set before the reload is triggered, so the reload's own services request is
        // the one held.
        val reloaded = backend.holdNext { it.path == "api/skipper-app/services" }
        reload.intValue++
        stepAway(reloaded)
        compose.clickOn("Oggi")
        compose.waitForText("Giro di Capri")
        val refreshed = backend.holdNext { it.path == "api/skipper-app/services" }
        // A swipe from 30% to 90% of the root's height, a pull down from the top part of the
        // screen. The refresh it starts is the one held.
        compose.onRoot().performTouchInput { swipeDown(startY = height * 0.3f, endY = height * 0.9f) }
        stepAway(refreshed)
    }

    @Test
    fun `a day that does not load shows the failure, not the previous day's services`() {
        seedToday()
        compose.setContent { ServicesTodayScreen(api, 0, onBack = {}, onOpenDeparture = {}) }
        compose.waitForText("Giro di Capri")
        // From now on, every services request fails, so the next day cannot load.
        backend.stub.hold = { if (it.path == "api/skipper-app/services") error("fuori linea") }
        compose.onNodeWithContentDescription("Giorno successivo").performClick()
        compose.waitForText("Impossibile caricare le uscite")
        // The failure must replace the old day's list, not sit beside it.
        compose.onNodeWithText("Giro di Capri").assertDoesNotExist()
    }

    @Test
    fun `a departure lists its bookings, opens one and sells two seats`() {
        compose.setContent { DepartureScreen(api, "dep_capri", onBack = {}, onMutated = { mutations++ }) }
        // 3 of 12 seats filled, so the button offers 9 free seats.
        compose.waitForText("Riempimento 3/12")
        compose.clickOn("Vendi posti (9 liberi)")
        compose.waitForText("Vendi posti")
        compose.onNodeWithTag("seats-name").performTextInput("Giorgio Conti")
        // One tap on "+" takes the count to 2, as the "Vendi 2 posti" button shows.
        compose.clickOn("+")
        compose.clickOn("Vendi 2 posti")
        waitFor { compose.onAllNodesWithTag("seats-done").fetchSemanticsNodes().isNotEmpty() }
        // The sale is stored as an extServices row keyed to the departure, with pax 2.
        val sold = backend.stub.table("extServices").single { it["departureKey"].str() == "dep_capri" }
        assertEquals("2", sold["pax"].toString())
        assertEquals(1, mutations)
        compose.clickOn("Fine")
        // After "Fine", the fill rises from 3 to 5 of 12.
        compose.waitForText("Riempimento 5/12")
        compose.onNodeWithTag("bk-row-bk_2001").performClick()
        waitForPart("Rif. SV-2001")
    }

    private fun openNewCharter(date: String) {
        compose.setContent {
            // Prefilled with bt_libeccio, the given date and the full-day slot, so only the guest
            // name has to be typed.
            NewCharterScreen(api, onBack = {}, onCreated = { mutations++ }, prefill = CharterPrefill("bt_libeccio", date, "full_day"))
        }
        compose.waitForText("Libeccio")
        compose.typeInto("Nome", "Marta Russo")
    }

    @Test
    fun `a private outing is created on the boat`() {
        openNewCharter("2027-08-06")
        compose.clickOn("Blocca la barca")
        waitFor { mutations == 1 }
        // The confirmation shows the net, 700.
        waitForPart("Barca bloccata · netto 700")
        val created = backend.stub.table("extServices").single { it["guestName"].str() == "Marta Russo" }
        assertEquals("bt_libeccio", created["boatId"].str())
        // The guest count starts at 2 when it is not changed.
        assertEquals("2", created["pax"].toString())
    }

    @Test
    fun `the guests stop at the boat's capacity and the server's warning is shown`() {
        openNewCharter("2027-08-05")
        // The stepper's "+" is the rightmost button on the guests' line.
        compose.onNodeWithText("2 (max 6)").performScrollTo()
        // The "2 (max 6)" line's bounds, after scrolling it into view.
        val line = compose.onNodeWithText("2 (max 6)").fetchSemanticsNode().boundsInRoot
        // Of all clickable nodes, those whose vertical center lies within 20 px of that line, then
        // the one furthest right. The node is kept by semantics id, so later taps reach it even if
        // the label changes.
        val plusId = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in line.top - 20f..line.bottom + 20f }.maxBy { it.boundsInRoot.left }.id
        // Six taps from 2 would reach 8, but the count stops at the capacity of 6.
        repeat(6) { compose.onNode(SemanticsMatcher("+") { it.id == plusId }).performClick() }
        compose.onNodeWithText("6 (max 6)").assertExists()
        // Libeccio already has a service that day: the stand-in warns.
        backend.stub.table("extServices") += row("extServices", "ext_pl1")
            .with("id" to JsonPrimitive("ext_busy"), "boatId" to JsonPrimitive("bt_libeccio")).let { JsonObject(it - "externalOperatorId") }
        compose.clickOn("Blocca la barca")
        compose.waitForText("Attenzione")
        compose.onNodeWithText("La barca ha già un servizio", substring = true).assertExists()
        // The warning does not block the save: the outing is still stored, with 6 guests.
        assertEquals("6", backend.stub.table("extServices").single { it["guestName"].str() == "Marta Russo" }["pax"].toString())
    }
}
