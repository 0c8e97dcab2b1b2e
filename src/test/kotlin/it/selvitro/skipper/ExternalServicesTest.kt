/*
 * External services against the backend stand-in, through the screens as the logged-in root opens
 * them: the form (ExtEditTarget), the detail (by id, reloaded by reloadToken) and accounting.
 */
package it.selvitro.skipper

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.AccountingScreen
import it.selvitro.skipper.ui.ExtServiceDetailScreen
import it.selvitro.skipper.ui.ExtPrefill
import it.selvitro.skipper.ui.ExtServiceEditScreen
import it.selvitro.skipper.ui.SKIPPER_ROME_ZONE
import it.selvitro.skipper.ui.euro
import it.selvitro.stubs.clickOn
import it.selvitro.stubs.id
import it.selvitro.stubs.str
import it.selvitro.stubs.typeInto
import it.selvitro.stubs.with
import java.io.File
import java.time.YearMonth
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Composes ExtServiceEditScreen, ExtServiceDetailScreen and AccountingScreen under a small Root
 * that picks one of them from three state holders. Tests set the holders before start() and may
 * write them again afterwards; Root reads them as Compose state, so the screen switches without
 * composing again. Saves and mutations bump a reloadToken shared by the detail and accounting, so
 * they load again from the backend. Assertions read the backend's tables directly.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExternalServicesTest {
    private val backend = TestBackend()
    /**
     * No activity is launched: content is set only by start(), after a test has chosen where the
     * root stands.
     */
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /** Where the root is: the form, a service's detail, accounting or home. */
    private val edit = mutableStateOf<ExtEditTarget?>(null)
    /**
     * Id of the service whose detail shows when no form is open.
     */
    private val detail = mutableStateOf<String?>(null)
    /**
     * True shows accounting when neither a form nor a detail is set.
     */
    private val accounting = mutableStateOf(false)

    /**
     * The backend's mutable rows for a table; tests edit them in place to seed or change data.
     */
    private fun rows(name: String) = backend.stub.table(name)
    /**
     * first throws NoSuchElementException when no row has that id.
     */
    private fun service(id: String) = rows("extServices").first { it.id == id }

    /** Signed in as the seed operator, the screens joined as App()'s root joins them. */
    private fun start() {
        val api = signedInApi()
        // Root gets the test's own holders, so a later write to edit, detail or accounting changes
        // the screen in the same composition.
        compose.setContent { Root(api, edit, detail, accounting) }
    }

    @Composable
    private fun Root(api: SkipperApi, edit: MutableState<ExtEditTarget?>, detail: MutableState<String?>, accounting: MutableState<Boolean>) {
        // Held only inside this composition. Each onSaved or onMutated increments it, and the
        // detail and accounting receive the new value as a parameter, which drives their reload.
        var reloadToken by remember { mutableIntStateOf(0) }
        val target = edit.value
        val id = detail.value
        // The order sets precedence: a form hides a detail, and a detail hides accounting. A
        // detail opened from accounting therefore leaves accounting true underneath, and its
        // onBack returns there.
        when {
            // onBack clears only edit, so a form opened from a detail falls back to that detail,
            // and one opened from nothing falls back to 'Home'.
            target != null -> ExtServiceEditScreen(api, target.prefill, target.existing, onBack = { edit.value = null }, onSaved = { reloadToken++ })
            id != null -> ExtServiceDetailScreen(
                api, id, reloadToken, onBack = { detail.value = null },
                onEdit = { edit.value = ExtEditTarget(existing = it) }, onMutated = { reloadToken++ },
            )
            accounting.value -> AccountingScreen(api, reloadToken, onBack = { accounting.value = false }, onOpenExternal = { detail.value = it })
            else -> Text("Home")
        }
    }

    /**
     * Shows one service's detail and waits for its delete button as the sign that the detail has
     * loaded.
     */
    private fun openDetail(id: String) {
        detail.value = id
        start()
        compose.waitForText("Elimina servizio")
    }

    /** Creates, through the form, Pietro Sala's charter on [boat] (else the fleet's first) with [format] at [price]. */
    private fun createCharter(boat: String?, format: String, price: String): JsonObject {
        // A target with neither prefill nor existing service opens an empty form.
        edit.value = ExtEditTarget()
        start()
        compose.waitForText("Salva servizio esterno")
        // With a null boat nothing is tapped and the form keeps its own choice, which the first
        // test finds stored as boat_1.
        boat?.let { compose.clickOn(it) }
        compose.clickOn(format)
        compose.typeInto("Prezzo del servizio (€)", price)
        compose.typeInto("Nome e cognome", "Pietro Sala")
        compose.clickOn("Salva servizio esterno")
        // With no detail or accounting set, the root falls back to 'Home' once the form closes.
        compose.waitForText("Home")
        // single fails if the save wrote no row for the guest, or more than one.
        return rows("extServices").single { it["guestName"].str() == "Pietro Sala" }
    }

    @Test
    fun `an external service created in the form is found in its detail`() {
        val created = createCharter(null, "Giornata intera", "750")
        assertEquals("boat_1", created["boatId"].str())
        // Writing detail after the save recomposes Root onto the new service without calling start
        // again.
        detail.value = created.id
        compose.waitForText("Privata · Giornata intera · Aliseo")
        compose.waitForText(euro(750.0))
    }

    @Test
    fun `a charter on a boat without formats of its own takes a default one`() {
        val created = createCharter("Lady Anna", "Tramonto", "300")
        // The boat picked as 'Lady Anna' is stored as b_1, and the format tapped as 'Tramonto' is
        // stored as the code sunset.
        assertEquals("b_1" to "sunset", created["boatId"].str() to created["charterFormat"].str())
    }

    @Test
    fun `a prefilled service on a busy boat is saved with the backend's warning`() {
        // The prefill already sets boat, date and format, so only a price is typed. The backend
        // answers with a warning that must be dismissed with OK before the form closes.
        edit.value = ExtEditTarget(prefill = ExtPrefill(boatId = "boat_3", date = "2026-05-12", charterFormat = "sunset"))
        start()
        compose.waitForText("Salva servizio esterno")
        compose.typeInto("Prezzo del servizio (€)", "400")
        compose.clickOn("Salva servizio esterno")
        compose.waitForText("La barca ha già un servizio il 12 maggio: controlla gli orari.")
        compose.clickOn("OK")
        compose.waitForText("Home")
        // Two rows on boat_3 after the save, so the warning did not stop the new service from
        // being stored.
        assertEquals(2, rows("extServices").count { it["boatId"].str() == "boat_3" })
    }

    @Test
    fun `an edited service is saved and shown again`() {
        openDetail("ext_1")
        compose.clickOn("Modifica")
        compose.waitForText("Salva modifiche")
        // The route field is found by its current text; the scroll comes first, so the node is on
        // screen before its text is replaced.
        compose.onNode(hasSetTextAction() and hasText("Capri")).performScrollTo().performTextReplacement("Ischia")
        compose.clickOn("Salva modifiche")
        compose.waitForText("Sorrento → Ischia")
        assertEquals("Ischia", service("ext_1")["routeTo"].str())
    }

    @Test
    fun `a collection is registered and the ledger changes`() {
        openDetail("ext_1")
        compose.clickOn("Registra incasso")
        // The amount field is found by its placeholder, whose text says that an empty field means
        // the whole balance.
        compose.onNode(hasSetTextAction() and hasText("vuoto = tutto il saldo")).performTextInput("150")
        compose.clickOn("Registra")
        // The detail shows 750 again after the collection; the stored collected value is the real
        // check.
        compose.waitForText(euro(750.0))
        assertEquals(150.0, service("ext_1")["collected"]!!.jsonPrimitive.content.toDouble(), 0.0)
    }

    @Test
    fun `the supplier and the operator are settled`() {
        openDetail("ext_1")
        compose.clickOn("Salda il fornitore")
        compose.waitForText("saldato")
        assertTrue(service("ext_1")["supplierSettledAt"].str() != null)

        // Switching detail to ext_2 recomposes onto the other service within the same composition.
        detail.value = "ext_2"
        compose.waitForText("Segna pagato l'operatore")
        compose.clickOn("Segna pagato l'operatore")
        compose.waitForText("${euro(350.0)} · pagato")
        assertTrue(service("ext_2")["externalOperatorSettledAt"].str() != null)
    }

    @Test
    fun `a service deleted behind its confirm is gone`() {
        openDetail("ext_2")
        compose.clickOn("Elimina servizio")
        compose.waitForText("Eliminare il servizio?")
        compose.clickOn("Elimina")
        compose.waitForText("Home")
        assertTrue(rows("extServices").none { it.id == "ext_2" })
    }

    @Test
    fun `a voucher is edited, saved on its version and sent`() {
        openDetail("ext_1")
        // The voucher starts at version 1. Typing marks the Skipper field as changed, and a save
        // moves it to version 2.
        compose.waitForText("versione 1")
        compose.typeInto("Skipper", "Marco")
        compose.waitForText("Skipper · modificato")
        compose.clickOn("Salva voucher")
        compose.waitForText("versione 2")
        compose.clickOn("Voucher salvato.")

        compose.clickOn("Invia (email + WhatsApp)")
        // The send is over once any text containing 'aperto in WhatsApp il' appears. Channels are
        // sorted so that the order of the stored sends does not matter.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("aperto in WhatsApp il", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val voucher = rows("vouchers").single { it.id == "ext_1" }
        assertEquals("Marco", voucher["fields"]!!.jsonObject["crewName"].str())
        assertEquals(listOf("email", "whatsapp"), voucher["sends"]!!.jsonArray.map { it.jsonObject["channel"].str() }.sortedBy { it })
    }

    @Test
    fun `a save on a stale version is refused with its text`() {
        openDetail("ext_1")
        compose.waitForText("versione 1")
        // Another device saves first.
        val row = rows("vouchers").single { it.id == "ext_1" }
        // Index 0 is ext_1's row only while the vouchers table holds that single row, as the later
        // single() also requires. Raising the stored version to 2 makes the screen's version 1
        // stale.
        rows("vouchers")[0] = row.with("version" to JsonPrimitive(2))
        compose.typeInto("Skipper", "Marco")
        compose.clickOn("Salva voucher")
        // The save made on version 1 is refused with this text. The screen then loads the stored
        // version 2, and the table keeps version 2.
        compose.waitForText("Il voucher è stato modificato da un altro dispositivo: lo ricarico.")
        compose.waitForText("versione 2")
        assertEquals(2, rows("vouchers").single()["version"]!!.jsonPrimitive.int)
    }

    @Test
    fun `the voucher PDF is downloaded to the voucher folder`() {
        openDetail("ext_1")
        compose.waitForText("versione 1")
        compose.clickOn("Anteprima PDF")
        // The expected file sits in the cache dir's vouchers folder, with version 1 in its name.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "vouchers/Voucher-SV-1-v1.pdf")
        compose.waitUntil(10_000) { file.exists() }
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF reads without decoding
        // errors and its plain text can be searched.
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF") && "Cliente: Anna Rossi" in text)
        // The last PDF request in the log must carry a bearer token.
        val call = synchronized(backend.stub.log) { backend.stub.log.last { it.path.endsWith("voucher.pdf") } }
        assertTrue(call.bearer != null)
    }

    @Test
    fun `the accounting month shows the seeded services' totals`() {
        val month = YearMonth.now(SKIPPER_ROME_ZONE)
        // Keeps only ext_1 and ext_2 and moves each into the current month in Rome's zone. Each
        // keeps its day of month, the last two chars of its YYYY-MM-DD date, so the month holds
        // exactly two services.
        rows("extServices").retainAll { it.id in setOf("ext_1", "ext_2") }
        rows("extServices").replaceAll { it.with("date" to JsonPrimitive("$month-" + it["date"].str()!!.takeLast(2))) }
        accounting.value = true
        start()
        compose.waitForText("Servizi · 2")
        // Each amount has to appear somewhere on the screen; their order is not checked.
        for (amount in listOf(1500.0, 600.0, 900.0, 350.0, 1150.0)) compose.waitForText(euro(amount))
        // Tapping the service's row calls onOpenExternal, which sets detail; Root then shows the
        // detail over accounting.
        compose.clickOn("Privata · Giornata intera · Aurora")
        compose.waitForText("Elimina servizio")
        assertEquals("ext_1", detail.value)
    }

    @Test
    fun `a month chosen while another still loads shows no error`() {
        val year = YearMonth.now(SKIPPER_ROME_ZONE).year
        accounting.value = true
        start()
        compose.waitForText("Mese per mese")
        // The February request is held once it arrives, and March is chosen while February still
        // waits.
        val held = backend.holdNext { it.query["month"] == "$year-02" }
        compose.clickOn("Febbraio $year")
        compose.awaitCall(held)
        compose.clickOn("Marzo $year")
        // The month's row and its detail.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Marzo $year").fetchSemanticsNodes().size == 2 }
        // The held February call is let go only after the checks.
        compose.releaseUnseen(held)
    }
}
