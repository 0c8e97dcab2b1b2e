/*
 * Sign-in, sign-out and token refresh through SkipperAuthStore, EncryptedSessionStore (on the
 * keystore stand-in) and SkipperApi, against the backend stand-in and its seed operator.
 */
package it.selvitro.skipper.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.selvitro.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context that EncryptedSessionStore is built on.
 */
@RunWith(RobolectricTestRunner::class)
class SkipperAuthStoreTest {
    /**
     * A new StubBackend per test method, so its log, token maps and tables start fresh each time.
     */
    private val backend = StubBackend()
    private lateinit var context: Context
    private lateinit var auth: SkipperAuthStore

    @Before
    fun setUp() {
        // Must precede any login so that the auth calls reach this backend.
        System.setProperty(SkipperConfig.API_BASE_PROPERTY, backend.baseUrl)
        context = ApplicationProvider.getApplicationContext()
        // The context is kept so that tests can build separate EncryptedSessionStore instances
        // over it and read back what the store persisted.
        auth = SkipperAuthStore(EncryptedSessionStore(context))
    }

    @After
    fun tearDown() {
        backend.close()
        System.clearProperty(SkipperConfig.API_BASE_PROPERTY)
    }

    @Test
    fun `good credentials reach LoggedIn and the session is stored`() = runBlocking {
        // The test relies on no stored session being present before login.
        assertEquals(AuthState.LoggedOut, auth.state.value)
        auth.login(EMAIL, PASSWORD)

        assertEquals(AuthState.LoggedIn, auth.state.value)
        // A second store over the same context reads what login wrote, which shows the session is
        // persisted and not only held in memory.
        val saved = EncryptedSessionStore(context).read()!!
        assertEquals(EMAIL, saved.email)
        // accessTokens maps each token the backend issued to its owner; the stored token must
        // belong to op_1.
        assertEquals("op_1", backend.accessTokens[saved.accessToken]?.operatorId)
        assertTrue(saved.expiresAtMs > System.currentTimeMillis())
        // A store built later, as on the next start, finds the session.
        assertEquals(AuthState.LoggedIn, SkipperAuthStore(EncryptedSessionStore(context)).state.value)
    }

    @Test
    fun `a wrong password gives the message LoginScreen shows`() {
        val e = assertThrows(AuthException.InvalidCredentials::class.java) {
            // A password that differs from the seed one.
            runBlocking { auth.login(EMAIL, "Vela-2025!") }
        }
        // The exception carries the text shown to the user.
        assertEquals("Email o password non validi.", e.message)
        assertEquals(AuthState.LoggedOut, auth.state.value)
        // A failed login must leave nothing in the store.
        assertNull(EncryptedSessionStore(context).read())
    }

    @Test
    fun `an expired access token is refreshed before the next call`() = runBlocking {
        // Tokens handed out now expire at once, on the backend and in the app.
        backend.accessTtlMillis = 0
        // Login succeeds, but the access token it stores is already expired.
        auth.login(EMAIL, PASSWORD)
        val first = EncryptedSessionStore(context).read()!!
        // Restoring a normal lifetime means the refreshed token is valid, so only one refresh is
        // expected.
        backend.accessTtlMillis = 15 * 60_000L

        // The store must notice the expired token and refresh before sending this call.
        SkipperApi(auth).registerPushToken("fcm-token-1")

        // Exactly three calls, in this order: the refresh comes before the push-token call, and no
        // failed push-token attempt precedes it.
        assertEquals(
            listOf("api/skipper-app/auth/login", "api/skipper-app/auth/refresh", "api/skipper-app/push-token"),
            backend.log.map { it.path },
        )
        val renewed = EncryptedSessionStore(context).read()!!
        // The refresh replaced the stored token.
        assertNotEquals(first.accessToken, renewed.accessToken)
        // The push-token call carried the renewed token, not the expired one.
        assertEquals(renewed.accessToken, backend.log.last().bearer)
        assertTrue(renewed.expiresAtMs > System.currentTimeMillis())
        // The push-token call stored exactly one row on the backend.
        assertEquals(1, backend.table("pushTokens").size)
    }

    @Test
    fun `a refused refresh ends the session`() {
        backend.accessTtlMillis = 0
        runBlocking { auth.login(EMAIL, PASSWORD) }
        // With no refresh tokens known to the backend, the refresh the next call triggers is
        // refused.
        backend.refreshTokens.clear()

        // The refused refresh surfaces to the caller as Unauthorized.
        assertThrows(SkipperApiException.Unauthorized::class.java) {
            runBlocking { SkipperApi(auth).registerPushToken("fcm-token-1") }
        }
        assertEquals(AuthState.LoggedOut, auth.state.value)
        // Ending the session also wipes the persisted copy.
        assertNull(EncryptedSessionStore(context).read())
    }

    @Test
    fun `logout clears the store and later calls are refused`() {
        runBlocking { auth.login(EMAIL, PASSWORD) }
        // Called outside runBlocking: logout is not a suspend call.
        auth.logout()

        assertEquals(AuthState.LoggedOut, auth.state.value)
        assertNull(EncryptedSessionStore(context).read())
        // With no session, the call is refused as Unauthorized.
        assertThrows(SkipperApiException.Unauthorized::class.java) {
            runBlocking { SkipperApi(auth).registerPushToken("fcm-token-1") }
        }
        // Only the login reached the backend, so the refusal above happens in the app without
        // sending any request.
        assertEquals(listOf("api/skipper-app/auth/login"), backend.log.map { it.path })
    }

    /**
     * Imported by SkipperApiTest as well, so both suites sign in with the same account.
     */
    companion object {
        /** The seed operator of stubs/seed.json. */
        const val EMAIL = "skipper@charter.example"
        const val PASSWORD = "Vela-2026!"
    }
}
