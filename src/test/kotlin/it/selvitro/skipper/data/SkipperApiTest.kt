/*
 * How SkipperApi turns HTTP results into exceptions, and where it sends the bearer. The replies
 * come from a route this test adds to the backend stand-in, which answers with the status in the
 * path and the request's own body.
 */
package it.selvitro.skipper.data

import androidx.test.core.app.ApplicationProvider
import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.SkipperAuthStoreTest.Companion.EMAIL
import it.selvitro.skipper.data.SkipperAuthStoreTest.Companion.PASSWORD
import it.selvitro.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so ApplicationProvider can hand EncryptedSessionStore a context without
 * a device.
 */
@RunWith(RobolectricTestRunner::class)
class SkipperApiTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own StubBackend,
     * with an empty log and its own routes; tearDown closes it.
     */
    private val backend = StubBackend()
    private lateinit var auth: SkipperAuthStore
    private lateinit var api: SkipperApi

    @Before
    fun setUp() {
        // Set before the login below, so the sign-in and every relative path in the tests reach
        // this backend.
        System.setProperty(SkipperConfig.API_BASE_PROPERTY, backend.baseUrl)
        // Echo route: the status is the number captured from the path and the body is whatever the
        // request sent. Posting to api/test/reply/423 with a given text therefore gets back status
        // 423 with that same text, so each case picks both from the test.
        backend.route("POST", "api/test/reply/(\\d+)") { call -> StubBackend.Reply(call.params[0].toInt(), call.body) }
        auth = SkipperAuthStore(EncryptedSessionStore(ApplicationProvider.getApplicationContext()))
        // A live session is needed: calls carry its bearer, and the 401 test checks that this
        // session is ended.
        runBlocking { auth.login(EMAIL, PASSWORD) }
        api = SkipperApi(auth)
    }

    @After
    fun tearDown() {
        // Clearing the property keeps later tests from sending calls to this closed backend.
        backend.close()
        System.clearProperty(SkipperConfig.API_BASE_PROPERTY)
    }

    /**
     * Sends the wanted reply text as the body, so the echo route returns it with the chosen
     * status; gives back the exception that request throws.
     */
    private fun request(status: Int, reply: String) = failure {
        api.request("api/test/reply/$status", JsonObject.serializer(), "POST", body = reply)
    }

    /**
     * Same echo through operatorRequest, whose failures the tests below expect as OperatorApiFault
     * rather than the SkipperApiException subtypes.
     */
    private fun operatorRequest(status: Int, reply: String) = failure {
        api.operatorRequest("api/test/reply/$status", JsonObject.serializer(), "POST", body = reply)
    }

    /**
     * Returns whatever block throws. With no exception, fail throws an AssertionError outside
     * runCatching; the cast to Nothing only lets fail's Unit result sit on the right of the elvis.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { runBlocking { block() } }.exceptionOrNull() ?: fail("no exception") as Nothing

    @Test
    fun `request maps statuses to SkipperApiException`() {
        // A 422 carrying a message becomes Validation, and that message becomes the exception's
        // message.
        val validation = request(422, """{"error":"data_passata","message":"La data è passata."}""")
        assertTrue(validation is SkipperApiException.Validation)
        assertEquals("La data è passata.", validation.message)
        assertTrue(request(403, "{}") is SkipperApiException.Forbidden)
        assertTrue(request(404, "{}") is SkipperApiException.NotFound)
        assertTrue(request(429, "{}") is SkipperApiException.RateLimited)
        // 423 maps to no dedicated subtype; it falls to Server, which keeps the status and the
        // error field as payloadText.
        val locked = request(423, """{"error":"spostamento_bloccato"}""") as SkipperApiException.Server
        assertEquals(423, locked.code)
        assertEquals("spostamento_bloccato", locked.payloadText)
        // A body that is not JSON still yields a message built from the status alone.
        assertEquals("Errore server (503).", request(503, "Service Unavailable").message)
        // Same 422 status as above, but with a missing list it becomes NotReady, so the payload's
        // shape, and not only the status, picks the subtype.
        val notReady = request(422, """{"error":"incompleto","missing":["foto","prezzi"]}""")
        assertEquals(listOf("foto", "prezzi"), (notReady as SkipperApiException.NotReady).missing)
        // Success status with an unparsable body maps to Decoding, not to a status-based subtype.
        assertTrue(request(200, "<html>") is SkipperApiException.Decoding)
        // An absolute URL on port 1 of the loopback gets no server reply; the resulting connection
        // failure maps to Offline.
        assertTrue(failure { api.request("http://127.0.0.1:1/api", OkResponse.serializer()) } is SkipperApiException.Offline)
    }

    @Test
    fun `operatorRequest maps statuses to OperatorApiFault`() {
        // Same echo, read through the flags and fields of OperatorApiFault: the error code
        // versione_superata at 409 sets isStaleVersion.
        val stale = operatorRequest(409, """{"error":"versione_superata"}""") as OperatorApiFault
        assertTrue(stale.isStaleVersion)
        // isMigrationPending comes from the error code carried by the 503 body.
        assertTrue((operatorRequest(503, """{"error":"migration_pending"}""") as OperatorApiFault).isMigrationPending)
        // maxNet is read from the payload as a number; 480.5 must come back exactly, hence a delta
        // of 0.0.
        val capped = operatorRequest(422, """{"error":"sopra_massimo","message":"Troppo alto.","maxNet":480.5}""") as OperatorApiFault
        assertEquals(422, capped.status)
        assertEquals("Troppo alto.", capped.serverMessage)
        assertEquals(480.5, capped.maxNet!!, 0.0)
        // A non-JSON body still gives an OperatorApiFault with the status.
        assertEquals(502, (operatorRequest(502, "Bad Gateway") as OperatorApiFault).status)
    }

    @Test
    fun `a 401 is Unauthorized and ends the session`() {
        // A 401 is not an OperatorApiFault even through operatorRequest; it is Unauthorized, and
        // it also logs the store out.
        assertTrue(operatorRequest(401, "{}") is SkipperApiException.Unauthorized)
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun `the bearer goes only to the base host`() {
        // Adds a plain GET route that answers ok, used for both calls below.
        backend.route("GET", "api/test/ping") { StubBackend.Reply(200, """{"ok":true}""") }
        runBlocking {
            api.request("api/test/ping", OkResponse.serializer())
            api.request(backend.baseUrl.replace("127.0.0.1", "localhost") + "api/test/ping", OkResponse.serializer())
        }
        // Destructuring takes the first two logged ping calls, in the order the two requests were
        // made.
        val (own, other) = backend.log.filter { it.path == "api/test/ping" }
        assertNotNull(own.bearer)
        assertNull(other.headers["authorization"])

        // The same rule checked directly on sendsBearerTo, with no network involved.
        val base = "https://charter.example/".toHttpUrl()
        // A www subdomain of the base host still gets the bearer.
        assertTrue(sendsBearerTo("https://www.charter.example/voucher.pdf".toHttpUrl(), base))
        // Same host but plain http: no bearer.
        assertFalse(sendsBearerTo("http://charter.example/voucher.pdf".toHttpUrl(), base))
        // Any other subdomain gets none.
        assertFalse(sendsBearerTo("https://cdn.charter.example/voucher.pdf".toHttpUrl(), base))
    }
}
