/*
 * Shared scaffolding of the tests that go through MainActivity.
 */
package it.selvitro.skipper

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.selvitro.skipper.data.EncryptedSessionStore
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.data.SkipperConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import it.selvitro.stubs.StubBackend
import org.junit.Assert.assertThrows
import org.junit.rules.ExternalResource

const val SEED_EMAIL = "skipper@charter.example"
const val SEED_PASSWORD = "Vela-2026!"

/**
 * Rule: a fresh [StubBackend] ([stub]) per test, the app pointed at it and a fresh SkipperAppGraph;
 * put it outside the compose rule (`RuleChain.outerRule(TestBackend()).around(compose)`), so all of it
 * is in place before the activity starts.
 */
class TestBackend : ExternalResource() {
    lateinit var stub: StubBackend
        private set

    override fun before() {
        stub = StubBackend()
        System.setProperty(SkipperConfig.API_BASE_PROPERTY, stub.baseUrl)
        // The sandbox, and SkipperAppGraph with it, outlives a test: the next activity builds its own.
        for (name in listOf("authStore", "skipperApi")) {
            SkipperAppGraph::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Holds back the answer to the next call that [which] picks; other calls go on. */
    fun holdNext(which: (StubBackend.Call) -> Boolean) = Held(which).also { stub.hold = it }

    override fun after() {
        stub.close()
        System.clearProperty(SkipperConfig.API_BASE_PROPERTY)
    }
}

/** An answer that the stand-in holds back: [arrived] once its call is in, out when [release] is counted down. */
class Held(private val which: (StubBackend.Call) -> Boolean) : (StubBackend.Call) -> Unit {
    val arrived = CountDownLatch(1)
    val release = CountDownLatch(1)

    override fun invoke(call: StubBackend.Call) {
        if (arrived.count > 0 && which(call)) {
            arrived.countDown()
            release.await(30, TimeUnit.SECONDS)
        }
    }
}

/** Lets the app act on what was done, then waits until [held]'s call is in. */
fun ComposeTestRule.awaitCall(held: Held) {
    waitForIdle()
    waitUntil(30_000) { held.arrived.count == 0L }
}

/** Lets [held]'s answer out, late, and checks for 3 s that the screen's texts stay as they were. */
fun ComposeTestRule.releaseUnseen(held: Held) {
    val texts = {
        onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }
    }
    val shown = texts()
    held.release.countDown()
    assertThrows(ComposeTimeoutException::class.java) { waitUntil(3_000) { texts() != shown } }
}

/** The API of the seed account, signed in on the stand-in that the [TestBackend] rule started. */
fun signedInApi(): SkipperApi {
    val auth = SkipperAuthStore(EncryptedSessionStore(ApplicationProvider.getApplicationContext()))
    runBlocking { auth.login(SEED_EMAIL, SEED_PASSWORD) }
    return SkipperApi(auth)
}

/** Waits, in wall-clock time (the app's calls run on IO), until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits past the splash for the login form and signs in there (the seed account by default). */
fun ComposeTestRule.signIn(email: String = SEED_EMAIL, password: String = SEED_PASSWORD) {
    waitForText("Accedi")
    onNodeWithTag("login-email-field").performTextInput(email)
    onNodeWithTag("login-password-field").performTextInput(password)
    onNodeWithTag("login-submit-button").performClick()
}
