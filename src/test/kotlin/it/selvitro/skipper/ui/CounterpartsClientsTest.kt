/*
 * Counterparts and the client book against the backend stand-in, through CounterpartsScreen and
 * ClientsScreen as Settings opens them (signed in with the seed account).
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.str
import it.selvitro.stubs.typeInto
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CounterpartsClientsTest {
    private val backend = TestBackend()
    private val compose = createComposeRule()

    /**
     * RuleChain makes the backend the outer rule, so its setup runs before the compose rule's and
     * its teardown after, and the backend exists for the whole life of every composition.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * toList copies the table, so a test iterates a snapshot rather than the live rows.
     */
    private fun rows(table: String) = backend.stub.table(table).toList()
    /**
     * single throws when no row or more than one row has that name, so a duplicate create or a
     * missing save fails the test here.
     */
    private fun named(table: String, name: String) = rows(table).single { it["name"].str() == name }
    /**
     * Counts under the log's own lock. Paths are compared without a leading slash, as
     * "api/skipper-app/...".
     */
    private fun posts(path: String) = synchronized(backend.stub.log) { backend.stub.log.count { it.method == "POST" && it.path == path } }

    @Test
    fun `a counterpart is created, edited, archived and restored`() {
        val api = signedInApi()
        compose.setContent { CounterpartsScreen(api, onBack = {}) }
        compose.waitForText("Hotel Sole")

        // The button opens an empty form; its save creates a row whose kind the assertion below
        // reads as "supplier".
        compose.onNodeWithText("Nuovo fornitore").tap()
        compose.typeInto("Nome", "Hotel Luna")
        compose.typeInto("Giorni di pagamento", "30 gg")
        compose.onNodeWithText("Salva").tap()
        // "30 gg" is not a plain number of days, so the form refuses it and shows the error before
        // sending anything.
        compose.waitForText("Giorni di pagamento non validi.")
        // Zero POSTs proves the refusal happened in the form and no request reached the
        // counterparts endpoint.
        assertEquals(0, posts("api/skipper-app/counterparts"))
        // The field is found by the text it holds now. Replacing it with "30" makes the form valid
        // for the second save.
        compose.onNode(hasSetTextAction() and hasText("30 gg")).performTextReplacement("30")
        compose.typeInto("Referente", "Marta")
        compose.onNodeWithText("Salva").tap()
        compose.waitForText("Fornitore aggiunto.")
        assertEquals("supplier", named("counterparts", "Hotel Luna")["kind"].str())
        compose.waitForText("Hotel Luna")
        // Tapping an existing row opens it for editing. The save then reports "Scheda aggiornata."
        // and updates the same row: named() still finds exactly one.
        compose.onNodeWithText("Hotel Luna").tap()
        compose.typeInto("Note", "Paga a fine mese")
        compose.onNodeWithText("Salva").tap()
        compose.waitForText("Scheda aggiornata.")
        assertEquals("Paga a fine mese", named("counterparts", "Hotel Luna")["notes"].str())

        compose.waitForText("Hotel Luna")
        compose.onNodeWithText("Hotel Luna").tap()
        compose.onNodeWithText("Archivia").tap()
        // Both the row's button and the confirmation carry "Archivia". onLast picks the later
        // node, the one that confirms.
        compose.onAllNodesWithText("Archivia").onLast().tap()
        compose.waitForText("Scheda archiviata.")
        // archived is a JSON boolean, compared by its text "true".
        assertEquals("true", named("counterparts", "Hotel Luna")["archived"].toString())
        // The reload hides it until "Mostra archiviati" is on.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hotel Luna").fetchSemanticsNodes().isEmpty() }
        // onNode demands exactly one toggleable node, the archived filter. Turning it on brings
        // the archived row back into the list.
        compose.onNode(isToggleable()).tap()
        compose.waitForText("Hotel Luna")
        compose.onNodeWithText("Hotel Luna").tap()
        compose.onNodeWithText("Ripristina").tap()
        compose.waitForText("Scheda ripristinata.")
        assertEquals("false", named("counterparts", "Hotel Luna")["archived"].toString())
    }

    @Test
    fun `a client is created with its locale, and its sheet logs a call`() {
        val api = signedInApi()
        compose.setContent { ClientsScreen(api, onBack = {}) }
        compose.waitForText("Luca Bianchi")

        compose.onNodeWithTag("clients-add").tap()
        // The form is a sheet (a second root): its fields are found by their placeholders.
        compose.onNode(hasSetTextAction() and hasText("Es. Luca Bianchi")).performTextInput("Sara Neri")
        compose.onNode(hasSetTextAction() and hasText("+39 …")).performTextInput("+39 347 1112223")
        compose.onNodeWithText("Non indicata").tap()
        // The option is picked by ClientVoucherText's own label for "de", so the test follows
        // whatever text that label has.
        compose.onNodeWithText(ClientVoucherText.localeLabel("de")).tap()
        compose.onNodeWithTag("client-form-save").tap()
        compose.waitForText("Cliente aggiunto")
        // The row stores the locale code, not the label shown in the picker.
        assertEquals("de", named("clients", "Sara Neri")["locale"].str())

        // Opens the sheet of the seeded client cl_1, whose outings and "2 uscite" summary are
        // checked next.
        compose.onNodeWithTag("client-cl_1").tap()
        compose.waitForText("Capri in giornata")
        compose.onNodeWithText("Giro della Costiera").assertExists()
        compose.onNodeWithText("Cliente abituale · 2 uscite con te", substring = true).assertExists()
        compose.onNodeWithTag("client-sheet-call").tap()
        // Polls the contact log for up to 10 s until the call has been recorded.
        compose.waitUntil(10_000) { rows("contactLog").any { it["channel"].str() == "call" } }
        // single also proves the tap logged exactly one contact, recorded against service ext_lb2.
        assertEquals("ext_lb2", rows("contactLog").single()["serviceId"].str())
    }
}
