/*
 * The day's weather and the fuel calculator against the backend stand-in, through WeatherScreen
 * and FuelScreen as the root opens them (signed in with the seed account).
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.str
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WeatherFuelTest {
    private val backend = TestBackend()
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Exact-text check taken at once, without waiting; true when at least one node matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the picker labelled [label] and picks [option]. */
    private fun pick(label: String, option: String) {
        // The picker button is found by its exact label among clickable nodes, so plain text with
        // the same words is skipped.
        compose.onNode(hasClickAction() and hasText(label)).tap()
        compose.onNodeWithText(option).tap()
    }

    @Test
    fun `the weather of the day shows its spot, summary and hours`() {
        val api = signedInApi()
        // Today is taken in SKIPPER_ROME_ZONE so it matches the date the screen asks for, even
        // when the machine's own zone is on another day.
        val today = LocalDate.now(SKIPPER_ROME_ZONE).toString()
        // The summary is fetched once directly so the expected labels come from the same data the
        // screen shows.
        val summary = runBlocking { api.weather(today) }.summary!!
        compose.setContent { WeatherScreen(api, onBack = {}) }
        compose.waitForText("Le ore di mare")
        // The screen's last weather call must have asked for today's date.
        assertEquals(today, backend.stub.log.last { it.path == "api/skipper-app/weather" }.query["date"])
        compose.onNodeWithText("Amalfi").assertExists()
        compose.onNodeWithText(humanDate(today)).assertExists()
        compose.onNodeWithText(assessmentLabel(summary.assessment)!!).assertExists()
        assertTrue(shown(knLabel(summary.windMaxKn)!!) && shown(waveLabel(summary.waveMaxM)!!))
        assertTrue(shown("05:00") && shown("21:00"))
    }

    @Test
    fun `a route gets its fuel estimate, and a boat's consumption is saved`() {
        val api = signedInApi()
        compose.setContent { FuelScreen(api, reloadToken = 0, onBack = {}, onOpenSettings = {}) }
        compose.waitForText("Rotta")
        pick("Da", "Amalfi")
        pick("A", "Capri")
        pick("Barca", "Mare Blu · 2,5 l/nm")
        // The estimate is fetched directly for the same route and boat the pickers chose, to
        // derive the expected figures.
        val est = runBlocking { api.fuelEstimate("amalfi", "capri", "b_2", null, true) }
        // Round trip: twice the one-way miles, 2,5 l/nm, 1,85 €/l from Settings.
        assertEquals(est.oneWayNm!! * 2, est.totalNm!!, 1e-9)
        // Liters are rounded to one decimal and cost to cents, e.g. 8,4 nm give 21,0 l and 21,0 ×
        // 1,85 = 38,85 €.
        assertEquals(Math.round(est.totalNm!! * 2.5 * 10) / 10.0, est.liters!!, 1e-9)
        assertEquals(Math.round(est.liters!! * 1.85 * 100) / 100.0, est.cost!!, 1e-9)
        // The cost text appearing shows the screen computed the same estimate.
        compose.waitForText(euro(est.cost!!))
        compose.onNodeWithText(litersText(est.liters)!!).assertExists()

        pick("Barca", "Lady Anna")
        // Lady Anna has no consumption yet, so the screen shows the missing-consumption hint.
        compose.waitForText(fuelMissingHint("consumo")!!)
        compose.onNode(hasSetTextAction() and hasText("Es. 1,8")).performTextInput("1,8")
        compose.onNodeWithContentDescription("Salva consumo").tap()
        compose.waitForText("Consumo salvato: 1,8 l/nm.")
        // The consumption is stored as the number 1.8 on b_1, the Lady Anna row, while the field
        // takes 1,8 with a comma.
        assertEquals("1.8", backend.stub.table("boats").single { it["id"].str() == "b_1" }["fuelLpnm"].toString())
        compose.waitForText("1,8 l/nm")
    }

    @Test
    fun `a failed fleet load is shown as a failure, not as an empty fleet`() {
        // A row the fleet route cannot read makes it answer with an error.
        backend.stub.table("boats") += buildJsonObject { put("operatorId", "op_1") }
        val api = signedInApi()
        compose.setContent { FuelScreen(api, reloadToken = 0, onBack = {}, onOpenSettings = {}) }
        // The error text must appear and the empty-fleet text must not, so a failed load is not
        // shown as zero boats.
        compose.waitForText("Impossibile caricare la flotta")
        assertTrue(!shown("Nessuna barca in flotta"))
    }
}
