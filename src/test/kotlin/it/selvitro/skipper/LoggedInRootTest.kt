/*
 * The logged-in root through MainActivity against the backend stand-in: the home and where its
 * taps lead, back, push extras and the requests app link delivered as intents, the charter link,
 * a booking's chat opened from the calendar; the outings that the home, the calendar and today's
 * services share (an outing added today on its boat's hours, a day with an outing without a
 * boat and a departure's seat card, a guest's client sheet).
 * The root's "dest:" tag names the destination shown.
 */
package it.selvitro.skipper

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.push.SkipperCharterLink
import it.selvitro.skipper.push.SkipperPushRoute
import it.selvitro.stubs.clickOn
import it.selvitro.stubs.id
import it.selvitro.stubs.settle
import it.selvitro.stubs.str
import it.selvitro.stubs.typeInto
import it.selvitro.stubs.with
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Drives the logged-in root through MainActivity. Tests tap on the home or hand intents to
 * onNewIntent, then wait for the root's 'dest:' tag and each screen's first text. Seeded rows are
 * moved onto today in Rome's zone, so the home, the calendar and today's services list them.
 * Pending push and charter-link routes are kept outside the activity, so they are consumed after
 * every test.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoggedInRootTest {
    private val backend = TestBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Today as a YYYY-MM-DD string in Rome's zone, the same form as the date fields in the
     * backend's rows.
     */
    private val today = LocalDate.now(ZoneId.of("Europe/Rome")).toString()

    /**
     * Consumes anything a push or link left pending, so it cannot open a screen in the next test.
     */
    @After
    fun clearPending() {
        SkipperPushRoute.consume()
        SkipperCharterLink.consume()
    }

    /**
     * Polls for up to 10 s for a node tagged 'dest:' followed by the destination's text, such as
     * 'dest:Fleet'.
     */
    private fun waitForDest(dest: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("dest:$dest").fetchSemanticsNodes().isNotEmpty() }

    /**
     * Back is dispatched on the UI thread through the activity's own dispatcher, the path a system
     * back also takes.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * An intent reaching the running activity, as a notification tap or a link does. The activity
     * keeps it (setIntent); the launch intent is given back after, since ActivityScenario knows its
     * activity by that one.
     */
    private fun deliver(intent: Intent) = compose.runOnUiThread {
        val launch = compose.activity.intent
        // onNewIntent is protected on Activity, so it is reached by reflection. getDeclaredMethod
        // finds it on MainActivity only because MainActivity declares its own override.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(compose.activity, intent)
        compose.activity.intent = launch
    }

    /**
     * An explicit intent to MainActivity carrying each pair as a string extra.
     */
    private fun push(vararg extras: Pair<String, String>) =
        deliver(Intent(compose.activity, MainActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    /**
     * An ACTION_VIEW intent with the URL as its data, as a tapped app link delivers it.
     */
    private fun link(url: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test
    fun `home shows the seed operator's data and each tap opens its destination`() {
        // A departure today on boat_2 at 00:00, so it is already under way and shows as 'Oggi in
        // mare · 1 uscita'.
        backend.stub.table("departures") += buildJsonObject {
            put("id", "dep_oggi"); put("operatorId", "op_1"); put("boatId", "boat_2"); put("date", today)
            put("time", "00:00"); put("title", "Grotte di Amalfi")
        }
        // Puts boat_1 in maintenance, so the fleet card shows both 'In mare' and 'Manutenzione'.
        backend.stub.table("boats").replaceAll { if (it.id == "boat_1") it.with("maintenance" to JsonPrimitive(true)) else it }
        compose.signIn()
        compose.waitForText("Vela Blu Charter")
        // The fleet count comes from the table, so the expected labels follow whatever the seed
        // holds for op_1.
        val boats = backend.stub.table("boats").count { it["operatorId"].str() == "op_1" }
        // Today's departure on Maestrale (12 seats, none sold); next, bk_1042 on 12 June 2027; bk_2003 has no boat.
        for (text in listOf(
            "Amalfi", "Oggi in mare · 1 uscita", "Grotte di Amalfi", "0/12", "Uscita privata", "Giornata intera · Aurora",
            "1 in attesa · rispondi entro stasera", "1 uscita da assegnare", "La flotta · $boats barche", "In mare", "Manutenzione",
            "$boats barche · tour e prezzi",
        )) compose.onNodeWithText(text).assertExists()
        // Each tap, the destination it opens and what its screen shows first (the bar's title).
        val taps = listOf(
            Triple("Uscita privata", "Calendar(initialDay=2027-06-12)", "Giugno 2027"),
            Triple("Grotte di Amalfi", "Departure(key=dep_oggi)", "Partenza"),
            Triple("vedi tutto", "Today", "Uscite di Oggi"),
            Triple("Richieste", "Requests(garaJobId=null)", "Richieste"),
            Triple("Planning", "Planning(initialDate=null)", "Orario"),
            Triple("Tour & Posti", "Departures", "Tour & Posti"),
            Triple("tutte", "Fleet", "Il mio catalogo"),
            Triple("Aliseo", "BoatEdit(boatId=boat_1)", "Stato"),
            Triple("Catalogo", "Fleet", "Il mio catalogo"),
            Triple("Calendario", "Calendar(initialDay=$today)", "Calendario"),
            Triple("Aggiungi uscita", "NewCharter(prefill=null)", "Aggiungi Uscita"),
            Triple("Nuova esterna", "ExtEdit(target=ExtEditTarget(prefill=null, existing=null))", "Servizio esterno"),
            Triple("Messaggi", "Messages", "Messaggi"),
            Triple("Contabilità", "Accounting", "Contabilità"),
            Triple("Controparti", "Counterparts", "Fornitori e operatori esterni"),
            Triple("Carburante", "Fuel", "Carburante"),
            Triple("Meteo", "Weather", "Meteo Mare"),
            Triple("Impostazioni", "Settings", "Impostazioni"),
        )
        // Each step taps, waits for the tag and the title, then goes back and waits for the home
        // tag before the next tap.
        for ((text, dest, title) in taps) {
            // Back on the home draws it anew, and it loads again; a tap waits for its late loads.
            compose.waitForText(text)
            // Lets the home's loads finish, so the tap does not land on a node that a late load
            // redraws.
            compose.settle()
            compose.clickOn(text)
            waitForDest(dest)
            compose.waitForText(title)
            back()
            waitForDest("Home")
        }
        compose.waitForText("Da fare")
        // Logging out from the home returns to the login form.
        compose.onNodeWithContentDescription("Esci").performClick()
        compose.waitForText("Accedi")
    }

    @Test
    fun `back closes the topmost screen first and leaves the app from the home`() {
        compose.signIn()
        compose.waitForText("Da fare")
        // The catalog is opened by a tap first, so the push opens on top of Fleet and back has two
        // screens to close.
        compose.settle()
        compose.clickOn("Catalogo")
        waitForDest("Fleet")
        // The push opens BoatEdit over Fleet; back closes BoatEdit first, then Fleet.
        push("screen" to "listino", "boatId" to "boat_2")
        waitForDest("BoatEdit(boatId=boat_2)")
        back()
        waitForDest("Fleet")
        back()
        waitForDest("Home")
        // Nothing of the root's holds back on the home: it goes to the activity, which leaves.
        assertFalse(compose.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun `push extras open their screen, after sign-in when they come while logged out`() {
        compose.waitForText("Accedi")
        // While logged out the push is only kept; it opens its day after sign-in and is consumed,
        // leaving pending null.
        push("screen" to "day", "date" to "2026-05-04")
        compose.signIn()
        waitForDest("Calendar(initialDay=2026-05-04)")
        compose.waitForText("Calendario")
        assertEquals(null, SkipperPushRoute.pending.value)
        push("screen" to "listino", "boatId" to "boat_1")
        waitForDest("BoatEdit(boatId=boat_1)")
        compose.waitForText("Stato")
        // A 'gara' push names its job and opens the requests with that job.
        push("type" to "gara", "jobId" to "job_1")
        waitForDest("Requests(garaJobId=job_1)")
        compose.waitForText("Accetto il mio listino")
        // A chat push opens the booking's conversation for the given thread.
        push("screen" to "chat_booking", "threadId" to "th_9")
        waitForDest("Conversation(target=Booking(threadId=th_9))")
    }

    @Test
    fun `the requests app link opens the requests`() {
        compose.signIn()
        compose.waitForText("Da fare")
        // Delivered while logged in, the link opens the requests with no job.
        link("https://charter.example/app/skipper/requests")
        waitForDest("Requests(garaJobId=null)")
        compose.waitForText("Richieste")
    }

    @Test
    fun `a charter link shows its summary over the login form and a confirm reaches the backend`() {
        compose.waitForText("Accedi")
        // The link needs no sign-in: its summary shows over the login form, keyed by id and token.
        link("https://charter.example/app/skipper/charter?id=ch_2001&token=tok-2001")
        compose.waitForText("Richiesta #SV-2001")
        compose.onNodeWithText("€1000 (saldo a bordo)").assertExists()
        compose.onNodeWithTag("charter.confirm").performClick()
        compose.waitForText("Confermata ✓ Il cliente riceve il link per l'acconto.")
        // The confirm is stored on the single seeded charter confirmation, moving its state to
        // confirmed.
        assertEquals("confirmed", backend.stub.table("charterConfirms").single()["state"].str())
        compose.clickOn("Chiudi")
        // After closing, the confirm screen leaves and the pending link is cleared.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("screen.charterConfirm").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, SkipperCharterLink.pending.value)
    }

    @Test
    fun `a charter link with a wrong token shows the invalid-link text`() {
        compose.signIn()
        compose.waitForText("Da fare")
        link("https://charter.example/app/skipper/charter?id=ch_2001&token=sbagliato")
        compose.waitForText("Link non valido o scaduto. Contatta Seawind: +39 000 000 0000")
        // The refused token leaves the stored state at pending.
        assertEquals("pending", backend.stub.table("charterConfirms").single()["state"].str())
    }

    @Test
    fun `a booking's chat opens from its calendar sheet with the guest and takes a message`() {
        compose.signIn()
        compose.waitForText("Da fare")
        compose.settle()
        compose.clickOn("Calendario")
        waitForDest("Calendar(initialDay=$today)")
        // On to the month of the seeded booking bk_1042 (Giulia Rossi, 12 June 2027).
        repeat(ChronoUnit.MONTHS.between(YearMonth.parse(today.take(7)), YearMonth.of(2027, 6)).toInt()) {
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("cal-next").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("cal-next").performClick()
        }
        compose.waitForText("Giugno 2027")
        compose.onNodeWithTag("cal-day-2027-06-12").performClick()
        compose.waitForText("Giulia Rossi")
        compose.onNodeWithTag("cal-outing-bk_1042").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("bk-chat").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("bk-chat").performClick()
        // A function, so every call reads the row again and sees the backend's latest writes.
        val booking = { backend.stub.table("bookings").single { it.id == "bk_1042" } }
        // The chat tap gives the booking a thread id; the test waits until it is stored, then
        // expects the conversation under that id.
        compose.waitUntil(10_000) { booking()["chat"]!!.jsonObject["threadId"].str() != null }
        val thread = booking()["chat"]!!.jsonObject["threadId"].str()
        waitForDest("Conversation(target=Booking(threadId=$thread))")
        compose.waitForText("Uscita privata · sab 12 giu · ore 09:30 · 4 persone · SV-1042")
        compose.onNodeWithText("Giulia Rossi").assertExists()
        // The conversation opens with no error node.
        assertEquals(0, compose.onAllNodesWithTag("chat-error").fetchSemanticsNodes().size)
        compose.onNodeWithTag("chat-input").performTextInput("Ci vediamo alle 9:15 al porto.")
        compose.onNodeWithTag("chat-send").performClick()
        // The message counts as sent once a row for the thread reaches the backend, and its body
        // must match the typed text.
        compose.waitUntil(10_000) { backend.stub.table("chatMessages").any { it["threadId"].str() == thread } }
        assertEquals("Ci vediamo alle 9:15 al porto.", backend.stub.table("chatMessages").single { it["threadId"].str() == thread }["body"].str())
        compose.waitForText("Ci vediamo alle 9:15 al porto.")
    }

    @Test
    fun `an outing added today takes its boat's hours, shows on the home with its boat at sea and opens from its calendar card`() {
        compose.signIn()
        compose.waitForText("Da fare")
        compose.settle()
        compose.clickOn("Aggiungi uscita")
        compose.waitForText("Aliseo")
        compose.clickOn("Aliseo")
        // Choosing the boat shows its hours; the outing saved after it takes those hours.
        compose.waitForText("09:30 – 17:30")
        compose.clickOn("Giornata intera")
        compose.typeInto("Nome", "Marta Russo")
        compose.clickOn("Blocca la barca")
        waitForDest("Home")
        // The new outing is stored as an external service; its id drives the planning and calendar
        // tags below.
        val id = backend.stub.table("extServices").single { it["guestName"].str() == "Marta Russo" }.id
        compose.waitForText("Oggi in mare · 1 uscita")
        compose.settle()
        // The home lists it at its start time, marks it as external, and shows its boat as at sea.
        for (text in listOf("09:30", "esterna", "In mare")) compose.onNodeWithText(text).assertExists()
        // The planning draws it over Aliseo's full day, from 09:30 to 17:30: half an hour past the
        // ruler's "09" and eight hours long, each end inset by 3 dp.
        compose.clickOn("Planning")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("planning-block-$id").fetchSemanticsNodes().isNotEmpty() }
        fun x(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.x
        // One hour's width is measured from the ruler's labels, so the check holds at any scale.
        val hour = x("10") - x("09")
        // 3 dp converted to px; the xhdpi config gives density 2, so 6 px.
        val inset = 3 * compose.density.density
        val block = compose.onNodeWithTag("planning-block-$id").fetchSemanticsNode()
        // Worked: with an hour of 60 px and an inset of 6, the block starts 36 px right of the
        // '09' label and is 480 − 12 = 468 px wide, to within 1 px.
        assertEquals(x("09") + hour / 2 + inset, block.positionInRoot.x, 1f)
        assertEquals(8 * hour - 2 * inset, block.size.width.toFloat(), 1f)
        back()
        compose.waitForText("Calendario")
        compose.settle()
        compose.clickOn("Calendario")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("cal-outing-$id").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("cal-outing-$id").performScrollTo().performClick()
        // The calendar card opens the service's detail under its id.
        waitForDest("ExtDetail(id=$id)")
    }

    @Test
    fun `a day's outings count alike on the home and the calendar, the one without a boat too, and a departure is a seat card`() {
        // The seeded 2027-08-05 moved onto today: dep_capri (Grecale, 12 seats, Luca Neri's 3),
        // Sara Galli's sunset on Libeccio and Paolo Riva's private outing without a boat.
        for (name in listOf("departures", "bookings", "extServices")) {
            // Moves every row dated 2027-08-05 in the three tables onto today, so the same three
            // outings appear on the home and the calendar.
            backend.stub.table(name).replaceAll { if (it["date"].str() == "2027-08-05") it.with("date" to JsonPrimitive(today)) else it }
        }
        compose.signIn()
        compose.waitForText("Oggi in mare · 3 uscite")
        // The home shows the count twice, once as written and once in upper case.
        compose.waitForText("OGGI IN MARE · 3 USCITE")
        compose.settle()
        compose.clickOn("Calendario")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("cal-outing-dep_capri").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("cal-outing-bk_2003").assertExists()
        // The departure shows as a seat card, with seats sold out of the boat's seats; the booking
        // on it shows its seat count.
        compose.onNodeWithText("Posti venduti 3 di 12 · partenza 09:30").assertExists()
        compose.onNodeWithText("3 posti").assertExists()
        compose.onNodeWithTag("cal-outing-dep_capri").performScrollTo().performClick()
        waitForDest("Departure(key=dep_capri)")
    }

    @Test
    fun `a booking guest's name in today's services opens a client sheet with that booking`() {
        // Only this booking is moved onto today, so its guest shows in today's services and the
        // client sheet opens on it.
        backend.stub.table("bookings").replaceAll { if (it.id == "bk_1042") it.with("date" to JsonPrimitive(today)) else it }
        compose.signIn()
        compose.waitForText("Da fare")
        compose.settle()
        compose.clickOn("vedi tutto")
        compose.waitForText("Giulia Rossi")
        compose.clickOn("Giulia Rossi")
        compose.waitForText("Prenotazione SelviTro · SV-1042 · in programma")
    }
}
