/*
 * Settings, direct booking, the profile and the password against the backend stand-in, through
 * SettingsScreen as the root opens it (signed in with the seed account).
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.SEED_PASSWORD
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.str
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A click through the node's action, so a toast drawn over the button cannot take it. */
fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = apply {
    // performScrollTo can throw, for instance when no scrollable parent holds the node; that
    // failure is dropped and the click still goes ahead.
    runCatching { performScrollTo() }
    // Invokes the node's OnClick action directly rather than injecting a touch at its position.
    performSemanticsAction(SemanticsActions.OnClick)
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsScreensTest {
    private val backend = TestBackend()
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Counts while holding the log's lock, so the list is not walked while a caller that also
     * locks it appends a call.
     */
    private fun calls(method: String, path: String) =
        synchronized(backend.stub.log) { backend.stub.log.count { it.method == method && it.path == path } }

    /**
     * single fails unless exactly one row of the table has id op_1.
     */
    private fun row(table: String) = backend.stub.table(table).single { it["id"].str() == "op_1" }

    /**
     * hasText without substring matches the field's whole current text, so a field is found by the
     * value it holds at that moment.
     */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text)).apply { performScrollTo() }

    /**
     * Waits for Base operativa as the sign that the screen has loaded before any field is touched.
     */
    private fun open(): SkipperApi = signedInApi().also { api ->
        compose.setContent { SettingsScreen(api, onBack = {}, onSaved = {}) }
        compose.waitForText("Base operativa")
    }

    @Test
    fun `settings are saved and read back, and a price that does not parse is refused`() {
        open()
        // posi is expected to resolve to Positano, as the line checked after saving shows.
        field("Amalfi").performTextReplacement("posi")
        field("1,85").performTextReplacement("2,1")
        compose.onNodeWithText("Salva").tap()
        compose.waitForText("Impostazioni salvate.")
        compose.waitForText("Previsioni e rotte su: Positano")
        // toString prints a JSON number unquoted, so 2.1 proves the comma input was stored as a
        // number, not as text.
        assertEquals("2.1", row("settings")["fuelPricePerLiter"].toString())

        field("2,1").performTextReplacement("due euro")
        compose.onNodeWithText("Salva").tap()
        compose.waitForText("Prezzo del gasolio non valido: scrivilo come 1,85.")
        // The unparsable price is refused on screen: still one PATCH, and the stored price keeps
        // 2.1.
        assertEquals(1, calls("PATCH", "api/skipper-app/settings"))
        assertEquals("2.1", row("settings")["fuelPricePerLiter"].toString())
    }

    @Test
    fun `direct booking is switched on for one vertical after the confirmation`() {
        open()
        // Waits for the single direct-booking load so the toggle is tapped against loaded state.
        compose.waitUntil(10_000) { calls("GET", "api/skipper-app/direct-booking") == 1 }
        compose.waitForText(DirectOff)
        compose.onNodeWithTag("direct-booking-toggle-boat").tap()
        compose.onNodeWithTag("direct-booking-confirm").tap()
        compose.waitForText("Vendita immediata attiva per barche.")
        val enabled = row("directBooking")["enabled"]!!.jsonObject
        // JSON booleans print unquoted: only boat was switched on and tour stays off.
        assertEquals("true", enabled["boat"].toString())
        assertEquals("false", enabled["tour"].toString())
    }

    @Test
    fun `the profile is saved, and an e-mail change without the current password is refused`() {
        open()
        compose.onNodeWithTag("settings-profile").tap()
        compose.waitForText("Nome dell'attività")
        field("Vela Blu Charter").performTextReplacement("Vela Blu Amalfi")
        compose.onNodeWithTag("profile-save").tap()
        compose.waitForText("Profilo salvato.")
        assertEquals("Vela Blu Amalfi", row("profiles")["business_name"].str())

        field("info@velablu.example").performTextReplacement("barche@velablu.example")
        compose.onNodeWithTag("profile-save").tap()
        compose.waitForText("Per cambiare l'email serve la password attuale corretta.")
        assertEquals("info@velablu.example", row("profiles")["contact_email"].str())
        // With the seed's password typed the same save goes through; no message is checked, so the
        // table is polled for the new address.
        compose.onNodeWithTag("profile-current-password").performScrollTo().performTextInput(SEED_PASSWORD)
        compose.onNodeWithTag("profile-save").tap()
        compose.waitUntil(10_000) { row("profiles")["contact_email"].str() == "barche@velablu.example" }
    }

    @Test
    fun `the password is changed, and a confirmation that does not match is refused`() {
        open()
        compose.onNodeWithTag("settings-profile").tap()
        compose.waitForText("Cambia password")
        compose.onNodeWithTag("password-current").performScrollTo().performTextInput(SEED_PASSWORD)
        compose.onNodeWithTag("password-new").performScrollTo().performTextInput("Onde-2027!")
        // The confirmation differs from the new password in its last character, so the submit is
        // refused before any request.
        compose.onNodeWithTag("password-confirm").performScrollTo().performTextInput("Onde-2027?")
        compose.onNodeWithTag("password-submit").tap()
        compose.waitForText("Le due password nuove non coincidono.")
        assertEquals(0, calls("POST", "api/skipper-app/profile/password"))

        compose.onNodeWithTag("password-confirm").performTextReplacement("Onde-2027!")
        compose.onNodeWithTag("password-submit").tap()
        compose.waitForText("Password aggiornata.")
        val operator = backend.stub.table("operators").single { it["id"].str() == "op_1" }
        assertEquals("Onde-2027!", operator["password"].str())
    }

    private companion object {
        const val DirectOff = "Spenta: ogni richiesta ti arriva come gara o richiesta da confermare."
    }
}
