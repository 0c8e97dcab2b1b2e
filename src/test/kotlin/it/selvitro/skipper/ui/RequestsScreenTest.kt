/*
 * RequestsScreen as the root opens it, signed in against the backend stand-in: the seeded requests
 * and gare, a reply, offers at the listino and at a custom price, the cap check, the low-price ask,
 * a decline and a gara push.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.stubs.str
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Each test runs on a 360 by 640 dp screen, so anything below the fold is scrolled to before it is
 * clicked.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RequestsScreenTest {
    private val testBackend = TestBackend()
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(testBackend).around(compose)

    private val backend get() = testBackend.stub
    private lateinit var api: SkipperApi

    @Before
    fun setUp() {
        api = signedInApi()
    }

    /**
     * Polls up to 30 seconds until some node contains the text, or with present false until none
     * does; a timeout fails the test.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Waits for the first load; the tests below act on the gara card that shows Hotel Villa
     * Marina.
     */
    private fun open(garaJobId: String? = null) {
        compose.setContent { RequestsScreen(api, onBack = {}, garaJobId = garaJobId) }
        waitForText("Hotel Villa Marina")
    }

    /**
     * onNodeWithText needs exactly one match, so every label clicked through here must be unique
     * on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun offers() = backend.table("garaOffers").filter { it["jobId"].str() == "job_1" }
    /**
     * Matching by substring and click action finds the button whatever follows these words in its
     * label, and skips plain text with them.
     */
    private fun sendButton(): SemanticsNodeInteraction =
        compose.onNode(hasText("Manda la proposta", substring = true) and hasClickAction())

    /** Opens job_1's sheet and types [net] as a custom price. */
    private fun customPrice(net: String) {
        click("Rispondi")
        click("Cambia prezzo")
        // The price field opens holding 500, the listino net; replacing clears it instead of
        // appending.
        compose.onNode(hasSetTextAction() and hasText("500")).performTextReplacement(net)
    }

    @Test
    fun `the list shows the seeded requests and gare`() {
        open()
        // assertExists on onNodeWithText fails on no match and on several, so each fragment must
        // occur exactly once.
        listOf(
            "RQ-1042 · Aliseo", "Giornata intera · Sabato 18 luglio · 09:30", "6 persone", "Possiamo portare il cane?",
            "Acconto pagato", "Gare da struttura", "Gara da struttura", "per rispondere", "listino da",
            "Le tue proposte", "Gara da cliente · Aliseo", "Il cliente ha scelto una proposta a un prezzo più basso.",
        ).forEach { compose.onNodeWithText(it, substring = true).assertExists() }
    }

    @Test
    fun `answering a request reaches the backend and shows the answer`() {
        open()
        // onNode fails when several fields match, so this relies on the reply box being the only
        // editable field before a sheet opens.
        compose.onNode(hasSetTextAction()).performTextInput("Sì, il cane è il benvenuto.")
        click("Invia risposta")
        waitForText("Risposta inviata.")
        compose.onNodeWithText("Sì, il cane è il benvenuto.").assertExists()
        assertEquals("Sì, il cane è il benvenuto.", backend.table("requests").single()["hostResponse"].str())
    }

    @Test
    fun `an offer at the listino price is sent and listed among the operator's offers`() {
        open()
        click("Rispondi")
        sendButton().performScrollTo().performClick()
        waitForText("Proposta mandata alla struttura.")
        waitForText("Hotel Villa Marina · Aliseo")
        val offer = offers().single()
        assertEquals("boat_1", offer["inventoryId"].str())
        // The net is parsed from the primitive's text as a number, so 500 and 500.0 in the table
        // both pass.
        assertEquals(500.0, offer["net"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // Once offered, the gara no longer shows Rispondi anywhere.
        assertTrue(compose.onAllNodesWithText("Rispondi").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `an offer at a custom price sends that net`() {
        open()
        customPrice("450")
        sendButton().performScrollTo().performClick()
        waitForText("Proposta mandata alla struttura.")
        assertEquals(450.0, offers().single()["net"]!!.jsonPrimitive.content.toDouble(), 0.0)
    }

    @Test
    fun `a custom price above maxNet is refused before sending`() {
        open()
        customPrice("650")
        compose.onNodeWithText("il netto massimo è 600", substring = true).assertExists()
        // 650 is over the 600 cap, so the limit is shown and the send button stays disabled.
        sendButton().assertIsNotEnabled()
        assertTrue(backend.log.none { it.path.endsWith("/offers") })
    }

    @Test
    fun `a net far below the listino asks first, reopens to correct it and sends once confirmed`() {
        open()
        customPrice("200")
        sendButton().performScrollTo().performClick()
        // 200 is under the 250 named in the warning, so a confirmation comes up and nothing is
        // stored yet.
        waitForText("Prezzo molto basso")
        compose.onNodeWithText("sotto 250", substring = true).assertExists()
        assertTrue(offers().isEmpty())
        compose.onNodeWithText("Correggo il prezzo").performClick()
        // The sheet's heading is matched in capitals; its return shows Correggo il prezzo went
        // back to the sheet, still holding 200.
        waitForText("Scegli la barca".uppercase())
        compose.onNode(hasSetTextAction() and hasText("200")).assertExists()
        sendButton().performScrollTo().performClick()
        waitForText("Prezzo molto basso")
        // The second send asks again; the button containing Manda a confirms and posts the offer.
        compose.onNodeWithText("Manda a", substring = true).performClick()
        waitForText("Proposta mandata alla struttura.")
        assertEquals(200.0, offers().single()["net"]!!.jsonPrimitive.content.toDouble(), 0.0)
    }

    @Test
    fun `declining a gara asks first and takes the card off the list`() {
        open()
        click("Non disponibile")
        compose.onNodeWithText("Non sei disponibile?").assertExists()
        compose.onNodeWithText("Non sono disponibile").performClick()
        // Waits until no node contains Hotel Villa Marina, so the card itself is gone, not only
        // the dialog.
        waitForText("Hotel Villa Marina", present = false)
        assertEquals("job_1", backend.table("garaDeclines").single()["jobId"].str())
    }

    @Test
    fun `a gara push opens that card's sheet`() {
        open(garaJobId = "job_1")
        waitForText("Scegli la barca".uppercase())
        sendButton().assertExists()
    }
}
