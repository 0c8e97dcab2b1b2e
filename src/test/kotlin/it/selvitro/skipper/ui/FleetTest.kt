/*
 * The catalogue against the backend stand-in, opened as the logged-in root opens it: the fleet,
 * and over it the boat editor (with its price list) or the tour editor.
 */
package it.selvitro.skipper.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.signedInApi
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.clickOn
import it.selvitro.stubs.id
import it.selvitro.stubs.str
import it.selvitro.stubs.typeInto
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FleetTest {
    private val backend = TestBackend()
    /**
     * An Android rule with a ComponentActivity gives access to compose.activity. The photo test
     * needs it to answer the gallery request through Robolectric.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * by lazy signs in on first use inside a test body, which runs only after the rule chain has
     * started the backend.
     */
    private val api by lazy { signedInApi() }

    /** The catalogue as the root opens it: "" opens an editor on a new item. */
    @Composable
    private fun Catalogue() {
        // Bumped by every onSaved and passed to FleetScreen, so a save in an editor makes the
        // fleet reload when it shows again.
        var reload by remember { mutableIntStateOf(0) }
        // null means no editor open, "" means an editor on a new item, any other value is the id
        // of the item being edited.
        var boat by remember { mutableStateOf<String?>(null) }
        var tour by remember { mutableStateOf<String?>(null) }
        // The elvis chain shows one screen at a time: a boat editor over a tour editor over the
        // fleet. ifEmpty turns "" into a null id, the new-item case. onEditBoat and onEditTour
        // store a null id as "" so that the editor still opens.
        boat?.let { BoatEditScreen(api, it.ifEmpty { null }, onBack = { boat = null }, onSaved = { reload++ }) }
            ?: tour?.let { TourEditScreen(api, it.ifEmpty { null }, onBack = { tour = null }, onSaved = { reload++ }) }
            ?: FleetScreen(api, reload, onBack = {}, onEditBoat = { boat = it ?: "" }, onEditTour = { tour = it ?: "" })
    }

    /**
     * Waits for a seeded boat before anything else. When a boat name is given, it also opens that
     * boat and waits for its editor ("Stato").
     */
    private fun open(boat: String? = null) {
        compose.setContent { Catalogue() }
        compose.waitForText("Aliseo")
        if (boat != null) {
            compose.clickOn(boat)
            compose.waitForText("Stato")
        }
    }

    /**
     * single throws unless exactly one row has this id.
     */
    private fun row(table: String, id: String): JsonObject = backend.stub.table(table).single { it.id == id }

    /**
     * Counts requests by method and path, under the log's lock.
     */
    private fun calls(method: String, path: String) =
        synchronized(backend.stub.log) { backend.stub.log.count { it.method == method && it.path == path } }

    /**
     * Leaves through the toolbar's "Indietro" button, the same control a user taps, so the
     * unsaved-changes dialog can appear.
     */
    private fun back() = compose.onNodeWithContentDescription("Indietro").performClick()

    @Test
    fun `the fleet lists the boats with their prices and saves a booking mode`() {
        open()
        compose.onNodeWithText("Maestrale").assertExists()
        // Maestrale's sunset slot has no net.
        compose.onNodeWithText("manca a listino").assertExists()
        // The first "Privata" chip belongs to Aliseo, as the confirmation text and the boat_1
        // check below show.
        compose.onAllNodesWithText("Privata")[0].performClick()
        compose.waitForText("Modalità di vendita")
        compose.clickOn("Ibrida")
        compose.waitForText("Aliseo: vendita ibrida.")
        // The choice "Ibrida" is saved as "hybrid" on boat_1.
        assertEquals("hybrid", row("boats", "boat_1")["booking_mode"].str())
    }

    @Test
    fun `a new boat is saved and found in the fleet`() {
        open()
        compose.clickOn("Nuova barca")
        compose.waitForText("Crea la barca")
        compose.typeInto("Nome *", "Scirocco")
        compose.typeInto("Posti *", "6")
        compose.clickOn("Crea la barca")
        compose.waitForText("Scheda salvata.")
        back()
        // Waiting for "Nuova barca" confirms the fleet is back. The new boat is listed because
        // onSaved bumped the reload counter.
        compose.waitForText("Nuova barca")
        compose.onNodeWithText("Scirocco").assertExists()
        val saved = backend.stub.table("boats").single { it["name"].str() == "Scirocco" }
        // max_guests is a JSON number, so its text is "6" with no quotes.
        assertEquals("6", saved["max_guests"].toString())
        // The saved row carries operatorId op_1, which the form never asked for.
        assertEquals("op_1", saved["operatorId"].str())
    }

    @Test
    fun `the form refuses a boat without a name`() {
        open()
        compose.clickOn("Nuova barca")
        compose.typeInto("Posti *", "6")
        compose.clickOn("Crea la barca")
        compose.waitForText("Il nome della barca serve sempre.")
        // No POST to boats: the missing name was caught before any request.
        assertEquals(0, calls("POST", "api/skipper-app/boats"))
    }

    @Test
    fun `a slot that ends before it starts is refused, a changed slot is patched`() {
        open("Maestrale")
        // The field holding "17:00" is the full-day end, as the check on full_day.end shows.
        // Setting it to 08:00 puts the end before the start.
        compose.onNode(hasSetTextAction() and hasText("17:00")).performTextReplacement("08:00")
        compose.clickOn("Salva la scheda")
        compose.waitForText("Giornata intera: la fine deve venire dopo l'inizio.")
        compose.onNode(hasSetTextAction() and hasText("08:00")).performTextReplacement("16:00")
        compose.clickOn("Salva la scheda")
        compose.waitForText("Scheda salvata.")
        val slots = row("boats", "boat_2")["charter_slots"]!!.jsonObject
        assertEquals("16:00", slots["full_day"]!!.jsonObject["end"].str())
        // Exactly one PATCH: the refused save sent nothing, and only the corrected one reached
        // fleet/boat_2.
        assertEquals(1, calls("PATCH", "api/skipper-app/fleet/boat_2"))
    }

    @Test
    fun `a photo picked for a boat is uploaded and saved with it`() {
        open("Maestrale")
        // Before the upload, the readiness list still asks for at least one photo.
        compose.onNodeWithText("· Almeno una foto").assertExists()
        // A real 40×30 bitmap, compressed as JPEG at quality 90, gives the upload real image bytes
        // to read.
        val jpeg = File.createTempFile("boat", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        compose.clickOn("Galleria")
        // "Galleria" starts an activity for a result. Robolectric records it, and the test answers
        // it on the UI thread with RESULT_OK and the temp file's Uri, as a gallery pick would.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            val started = activity.nextStartedActivityForResult
            activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        }
        // The upload runs before the save: a media row must exist before "Salva la scheda" is
        // tapped.
        compose.waitUntil(10_000) { backend.stub.table("media").isNotEmpty() }
        compose.clickOn("Salva la scheda")
        compose.waitForText("Scheda salvata.")
        val url = row("boats", "boat_2")["images"]!!.jsonArray.single().str()!!
        // The stored image URL is built from the backend's base URL, the media path and the new
        // media row's id, with a .jpg ending.
        assertEquals("${backend.stub.baseUrl}api/skipper-app/media/${backend.stub.table("media").single().id}.jpg", url)
        // The readiness, reloaded after the save, no longer asks for a photo.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("· Almeno una foto").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `leaving with unsaved changes asks first - continue, retry saving, leave without saving`() {
        open("Aliseo")
        compose.onNode(hasSetTextAction() and hasText("Aliseo")).performTextReplacement("Aliseo II")
        back()
        // Back with an edited name shows the "Modifiche non salvate" dialog.
        compose.waitForText("Modifiche non salvate")
        compose.clickOn("Continua")
        // "Continua" only closes the dialog: the editor stays open with the edit still in it.
        compose.onNodeWithText("Modifiche non salvate").assertDoesNotExist()
        back()
        // "Riprova" saves and then leaves. The test waits for the fleet and finds the new name
        // stored on boat_1.
        compose.clickOn("Riprova")
        compose.waitForText("Nuova barca")
        assertEquals("Aliseo II", row("boats", "boat_1")["name"].str())

        compose.clickOn("Aliseo II")
        compose.waitForText("Stato")
        compose.onNode(hasSetTextAction() and hasText("Aliseo II")).performTextReplacement("Aliseo III")
        back()
        compose.clickOn("Esci senza salvare")
        compose.waitForText("Nuova barca")
        // "Esci senza salvare" leaves without sending: the name stays the one saved earlier.
        assertEquals("Aliseo II", row("boats", "boat_1")["name"].str())
        // One PUT in all: only the "Riprova" save reached boats/boat_1.
        assertEquals(1, calls("PUT", "api/skipper-app/boats/boat_1"))
    }

    @Test
    fun `a price list edited and saved reports what is on sale`() {
        open("Aliseo")
        // The price list loads after the editor. Its "Capri" row shows it is ready.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Capri").fetchSemanticsNodes().isNotEmpty() }
        // The net input inside the cell tagged for the positano/full_day price. performScrollTo
        // returns the same node, so it is kept for the later inputs.
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("listino-net-sorrento-positano-full")))
            .performScrollTo()
        // "7x" is not a number, so the list shows its invalid marker. The replacement with "750"
        // clears it.
        field.performTextInput("7x")
        compose.onNodeWithTag("listino-invalid").assertExists()
        field.performTextReplacement("750")
        compose.onNodeWithTag("listino-save").performScrollTo().performClick()
        // The confirmation counts the prices on sale after the save: two here.
        compose.waitForText("Salvato: 2 prezzi in vendita.")
        val cells = row("boats", "boat_1")["listino"]!!.jsonArray.map { it.jsonObject }
        // The edited cell is stored with net 750.0 as a JSON number and active true.
        assertTrue(cells.any { it["destinationId"].str() == "dst_positano" && it["net"].toString() == "750.0" && it["active"].toString() == "true" })
    }

    @Test
    fun `a proposed departure is sent and shown as waiting for approval`() {
        open("Aliseo")
        // Waits until the price list has shown its "+ Proponi imbarco" button.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("+ Proponi imbarco").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("listino-propose-departure").performScrollTo().performClick()
        compose.onNodeWithTag("listino-propose-name").performTextInput("Cetara")
        compose.onNodeWithTag("listino-propose-meeting").performTextInput("Molo dei pescherecci")
        compose.onNodeWithTag("listino-propose-send").performClick()
        compose.waitForText("Proposta inviata: la controlliamo noi e ti avvisiamo.")
        compose.waitForText("Cetara · in approvazione")
        // A proposed departure is stored as a catalogDepartures row with status "pending". The
        // screen lists it as "in approvazione".
        val proposal = backend.stub.table("catalogDepartures").single { it["name"].str() == "Cetara" }
        assertEquals("pending", proposal["status"].str())
        assertEquals("Molo dei pescherecci", proposal["meetingPoint"].str())
    }

    @Test
    fun `a new tour is saved with the price rows that have a port`() {
        open()
        compose.clickOn("Servizi")
        compose.clickOn("Nuovo servizio")
        compose.waitForText("Crea il servizio")
        compose.typeInto("Nome", "Positano al tramonto")
        compose.typeInto("Parte da", "Sorrento")
        compose.typeInto("Netto (€)", "700")
        compose.clickOn("Crea il servizio")
        compose.waitForText("Servizio salvato.")
        val tour = backend.stub.table("products").single { it["name"].str() == "Positano al tramonto" }
        // single proves that only one price row was saved: the one given a departure port.
        val price = tour["prices"]!!.jsonArray.single().jsonObject
        assertEquals("Sorrento", price["departure_point"].str())
        // The net typed as "700" is stored as the number 700.0.
        assertEquals("700.0", price["net_price"].toString())
    }

    @Test
    fun `publishing a tour that is not ready shows what it lacks`() {
        open()
        compose.clickOn("Servizi")
        compose.waitForText("Capri da Sorrento")
        compose.clickOn("Capri da Sorrento")
        compose.waitForText("Online sul sito")
        // The only toggleable node is the "Online sul sito" switch. The scroll is wrapped in
        // runCatching, so a failed scroll does not stop the click.
        compose.onNode(isToggleable()).also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitUntil(10_000) {
            // The refusal lists what is missing, here a boat without a net. The product stays
            // "draft", as the last check confirms.
            compose.onAllNodesWithText("Maestrale: manca il netto", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Almeno una barca online", substring = true).assertExists()
        assertEquals("draft", row("products", "prod_1")["status"].str())
    }
}
