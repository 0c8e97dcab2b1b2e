/*
 * The inbox and the conversations against the backend stand-in, with the screens hosted as the
 * logged-in root hosts them: the inbox, and over it the conversation of the row tapped.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.SEED_EMAIL
import it.selvitro.skipper.SEED_PASSWORD
import it.selvitro.skipper.SkipperAppGraph
import it.selvitro.skipper.TestBackend
import it.selvitro.skipper.data.EncryptedSessionStore
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperRecapLogic
import it.selvitro.skipper.waitForText
import it.selvitro.stubs.StubBackend
import it.selvitro.stubs.id
import it.selvitro.stubs.str
import it.selvitro.stubs.with
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MessagesScreenTest {
    /**
     * Backend rule, outer in the chain below, so it is running before the compose rule sets
     * content.
     */
    private val backend = TestBackend()
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Read through on each access, so every helper sees the backend's current stub.
     */
    private val stub: StubBackend get() = backend.stub

    /**
     * The graph is initialised with the encrypted session store before logging in, since auth
     * comes from that graph. The login blocks, so the screens start signed in with the seed
     * account.
     */
    private fun start() {
        SkipperAppGraph.init { EncryptedSessionStore(ApplicationProvider.getApplicationContext()) }
        runBlocking { SkipperAppGraph.auth.login(SEED_EMAIL, SEED_PASSWORD) }
        compose.setContent {
            // null shows the inbox. onOpenChat sets the target and opens its conversation, whose
            // trailing lambda clears it and returns to the inbox.
            var chat by remember { mutableStateOf<SkipperChatTarget?>(null) }
            chat?.let { SkipperConversationScreen(SkipperAppGraph.api, it) { chat = null } }
                ?: MessagesScreen(SkipperAppGraph.api, onBack = {}, onOpenChat = { chat = it })
        }
    }

    /**
     * Polls up to 30 s until at least one node carries the tag. It is used before a tap, because
     * onNodeWithTag alone does not wait.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Inbox rows are tagged by key: "admin" for support, "b:" plus a thread id, "c:" plus a
     * conversation id.
     */
    private fun open(rowKey: String) {
        waitForTag("inbox-row-$rowKey")
        compose.onNodeWithTag("inbox-row-$rowKey").performClick()
    }

    /**
     * Returns the matching requests themselves, not a count, so tests can read their JSON bodies.
     */
    private fun posts(path: String) = synchronized(stub.log) { stub.log.filter { it.method == "POST" && it.path == path } }

    /**
     * single fails unless the table holds exactly one recap, the seeded rc_1 that the report
     * requests go to.
     */
    private fun recap(): JsonObject = stub.table("serviceRecaps").single()

    private fun send(text: String) {
        // Waits for the composer before typing, since the conversation loads after the tap.
        waitForTag("chat-input")
        compose.onNodeWithTag("chat-input").performTextInput(text)
        compose.onNodeWithTag("chat-send").performClick()
        // Sent: the composer is empty and no longer busy, so the next message is not dropped.
        compose.waitUntil(30_000) {
            // The field's EditableText must be empty, and the "Invia" icon must be present again
            // in the unmerged tree.
            compose.onNodeWithTag("chat-input").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.isNullOrEmpty() &&
                compose.onAllNodesWithContentDescription("Invia", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Opens the problem sheet, picks the service by its tag, types the note and sends.
     */
    private fun reportProblem(serviceId: String, note: String) {
        waitForTag("recap-problem")
        compose.onNodeWithTag("recap-problem").performClick()
        compose.onNodeWithTag("recap-pick-$serviceId").performClick()
        compose.onNodeWithTag("recap-note").performTextInput(note)
        compose.onNodeWithTag("recap-send").performClick()
    }

    @Test
    fun `the inbox lists the seeded threads with their unread counts`() {
        start()
        // Three unread in all: one on the admin thread and two on th_bk1.
        compose.waitForText("3 messaggi non letti")
        compose.onNodeWithTag("inbox-badge-admin", useUnmergedTree = true).assertTextEquals("1")
        compose.onNodeWithTag("inbox-badge-b:th_bk1", useUnmergedTree = true).assertTextEquals("2")
        compose.onNodeWithTag("inbox-row-c:cv_1").assertExists()
        // Zero badge nodes: a thread with nothing unread shows no badge, not a "0".
        assertEquals(0, compose.onAllNodesWithTag("inbox-badge-c:cv_1", useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun `opening a thread shows its messages and a sent one reaches the backend and the list`() {
        start()
        open("b:th_bk1")
        compose.waitForText("Buongiorno, a che ora ci vediamo al porto?")
        compose.waitForText("Tour di Capri · dom 14 giu · ore 09:30 · 4 persone · BK-1042")
        // The customer has read up to 09:05: the operator's 09:00 reply carries the read marker.
        compose.waitForText(SkipperChatLogic.bubbleTime("2026-06-10T09:00:00Z") + " · Letto")
        // The surrounding spaces are dropped: the bubble and the request body both carry the
        // trimmed text.
        send("  A domani!  ")
        compose.waitForText("A domani!")
        // single: exactly one POST to chat for one send.
        val body = posts("api/skipper-app/chat").single().json()
        assertEquals("th_bk1", body["threadId"].str())
        assertEquals("A domani!", body["body"].str())
    }

    @Test
    fun `a first support message creates the thread and the next one goes to it`() {
        // Removing the seeded admin thread means the first support message must create one.
        stub.table("chatThreads").removeAll { it["kind"].str() == "admin" }
        start()
        open("admin")
        compose.waitForText("Scrivi a SelviTro: ti rispondiamo qui")
        send("Ho bisogno di aiuto")
        compose.waitForText("Ho bisogno di aiuto")
        // Waits for the created thread before the second send, so its id can be read and compared.
        compose.waitUntil(30_000) { stub.table("chatThreads").any { it["kind"].str() == "admin" } }
        val thread = stub.table("chatThreads").single { it["kind"].str() == "admin" }
        send("Grazie")
        compose.waitForText("Grazie")
        compose.waitUntil(30_000) { posts("api/skipper-app/chat").size == 2 }
        val sends = posts("api/skipper-app/chat").map { it.json() }
        // The first send carries no threadId and the second carries the created thread's id. The
        // first also names its kind, "admin_operator".
        assertEquals(listOf(null, thread.id), sends.map { it["threadId"].str() })
        assertEquals("admin_operator", sends[0]["kind"].str())
    }

    @Test
    fun `acknowledging a recap`() {
        start()
        open("admin")
        waitForTag("recap-card-pending")
        compose.onNodeWithTag("recap-ack").performClick()
        waitForTag("recap-card-acknowledged")
        // The ack goes as one POST to the recap's own path with action "ack". The recap row
        // becomes "acknowledged".
        assertEquals("ack", posts("api/skipper-app/service-recap/rc_1").single().json()["action"].str())
        assertEquals("acknowledged", recap()["status"].str())
    }

    @Test
    fun `reporting a problem with a note`() {
        start()
        open("admin")
        reportProblem("sv_2", "Lo skipper è malato")
        // The card then shows the note inside guillemets.
        compose.waitForText("«Lo skipper è malato»")
        val problem = recap()["problems"]!!.jsonArray.single().jsonObject
        assertEquals("sv_2", problem["serviceId"].str())
        assertEquals("Lo skipper è malato", problem["note"].str())
    }

    @Test
    fun `an over-long note is cut to the limit`() {
        start()
        open("admin")
        // The note is 50 characters over NOTE_MAX. The posted note is exactly NOTE_MAX long.
        reportProblem("sv_1", "x".repeat(SkipperRecapLogic.NOTE_MAX + 50))
        waitForTag("recap-card-problem")
        assertEquals(SkipperRecapLogic.NOTE_MAX, posts("api/skipper-app/service-recap/rc_1").single().json()["note"].str()!!.length)
    }

    @Test
    fun `a report on a recap superseded meanwhile closes the sheet and tells so on the card`() {
        start()
        open("admin")
        waitForTag("recap-card-pending")
        // The card has already loaded as pending. The backend row is switched to "superseded" only
        // afterwards, so the report is sent against a recap the screen still thinks is open.
        stub.table("serviceRecaps")[0] = recap().with("status" to JsonPrimitive("superseded"))
        reportProblem("sv_1", "Guasto al motore")
        compose.waitForText("Questo elenco è stato sostituito da uno aggiornato: rispondi a quello nuovo.")
        // No node tagged recap-sheet remains: the sheet has closed.
        assertEquals(0, compose.onAllNodesWithTag("recap-sheet").fetchSemanticsNodes().size)
    }
}
