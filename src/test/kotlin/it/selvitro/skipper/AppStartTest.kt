/*
 * The start through MainActivity against the backend stand-in: splash, login form, sign-in,
 * the form's errors, the self-signup and an account still in verification.
 */
package it.selvitro.skipper

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.stubs.clickOn
import it.selvitro.stubs.str
import it.selvitro.stubs.typeInto
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Drives the app's start through MainActivity against TestBackend. The splash is checked by
 * stepping the main clock by hand, and sign-in by counting account requests in the backend's log.
 * The signup and the pending account read or seed the backend's operators table. Every test waits
 * on visible texts and test tags, except the splash test, which moves the clock itself.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    private val backend = TestBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain puts the backend outside the compose rule, so it is running before MainActivity
     * launches and stays up until the activity is torn down.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Counts logged requests whose path equals the given one. The count runs inside synchronized
     * on the log itself, the same lock any other synchronized access to it takes.
     */
    private fun calls(path: String) = synchronized(backend.stub.log) { backend.stub.log.count { it.path == path } }

    @Test
    fun `starts on the splash and reaches the login form`() {
        // With autoAdvance off, time moves only by the explicit steps. At 1000 ms the splash title
        // shows and no 'Accedi' node exists yet; after 1500 ms more, 2500 ms in all, the login
        // submit button exists.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Skipper").assertExists()
        assertTrue(compose.onAllNodesWithText("Accedi").fetchSemanticsNodes().isEmpty())
        compose.mainClock.advanceTimeBy(1_500)
        compose.onNodeWithTag("login-submit-button").assertExists()
    }

    @Test
    fun `sign-in with the seed account reaches the logged-in root`() {
        compose.signIn()
        compose.waitForText("Da fare")
        // One sign-in is expected to make exactly one account request.
        assertEquals(1, calls("api/skipper-app/account"))
    }

    @Test
    fun `an empty field or a wrong password shows the form's error`() {
        compose.waitForText("Accedi")
        compose.onNodeWithTag("login-email-field").performTextInput(SEED_EMAIL)
        // With the password still empty the submit stays disabled, which is the empty-field case.
        // The wrong password then goes through and comes back as the form's error text.
        compose.onNodeWithTag("login-submit-button").assertIsNotEnabled()
        compose.onNodeWithTag("login-password-field").performTextInput("sbagliata")
        compose.onNodeWithTag("login-submit-button").performClick()
        compose.waitForText("Email o password non validi.")
    }

    @Test
    fun `onboarding through its five steps reaches the backend and shows its outcome`() {
        compose.waitForText("Accedi")
        // The signup path: boat kind, country, personal data, company data and terms, with each
        // step but the last closed by 'Continua'.
        compose.clickOn("Iscriviti come operatore nautico")
        compose.clickOn("Barca a vela")
        compose.clickOn("Continua")
        compose.clickOn("Italia")
        compose.clickOn("Continua")
        mapOf("Nome" to "Lina", "Cognome" to "Mare", "Email" to "lina@porto.example", "Telefono" to "3331234567")
            .forEach { (label, text) -> compose.typeInto(label, text) }
        compose.typeInto("Password (min. 8 caratteri)", "Scogli-2026")
        compose.clickOn("Continua")
        compose.typeInto("Ragione sociale", "Mare Chiaro srl")
        compose.typeInto("Partita IVA", "01234567890")
        compose.clickOn("Continua")
        compose.clickOn("Accetto i termini")
        compose.clickOn("Completa iscrizione")
        compose.waitForText("Iscrizione inviata")
        // single fails unless exactly one operator row has the new email. That row is stored with
        // enabled false, and the country picked as 'Italia' is stored as the code IT.
        val row = backend.stub.table("operators").single { it["email"].str() == "lina@porto.example" }
        assertEquals("false", row["enabled"].toString())
        assertEquals("IT", row["country"].str())
    }

    @Test
    fun `an account not yet enabled shows AccountInVerificaScreen and logout returns to the login form`() {
        // Added straight into the table, so the login itself succeeds for an account whose enabled
        // flag is false.
        backend.stub.table("operators") += buildJsonObject {
            put("id", "op_nuovo")
            put("email", "nuovo@porto.example")
            put("password", "Scogli-2026")
            put("enabled", false)
        }
        compose.signIn("nuovo@porto.example", "Scogli-2026")
        compose.waitForText("Account in verifica")
        compose.onNodeWithTag("account-pending-retry").performClick()
        // Retry makes a second account request; the account is still disabled, so the verification
        // screen stays until logout.
        compose.waitUntil(10_000) { calls("api/skipper-app/account") == 2 }
        compose.onNodeWithText("Account in verifica").assertExists()
        compose.onNodeWithTag("account-pending-logout").performClick()
        compose.waitForText("Accedi")
    }
}
