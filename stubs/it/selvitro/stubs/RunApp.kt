/*
 * The start, standing in for the device: RunApp starts the backend stand-in, points the app at it
 * (skipper.apiBase) and launches MainActivity under Robolectric (native graphics, a 360×640 dp
 * xhdpi phone). At the launch, once the splash has gone, and after each step of -Dapp.script it
 * prints the Compose semantics tree and writes target/app/screen-N.png. Script steps, separated by
 * ";": type:LABEL=TEXT types into the text field under the label LABEL, click:TEXT clicks the node
 * showing TEXT, wait:MS lets MS milliseconds pass. main() runs the class through JUnit (the pom's
 * run-app execution); typeInto, clickOn and settle serve the tests as well.
 */
package it.selvitro.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.selvitro.skipper.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var screen = 0

    @Test
    fun run() {
        val script = System.getProperty("app.script").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        File("target/app").apply { deleteRecursively(); mkdirs() }
        StubBackend().use { backend ->
            System.setProperty("skipper.apiBase", backend.baseUrl)
            // The clock is held, so the first picture is the splash with its brand faded in.
            compose.mainClock.autoAdvance = false
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.mainClock.advanceTimeBy(1_000)
                show("avvio")
                // The splash lasts 2.2 s.
                compose.mainClock.advanceTimeBy(2_000)
                compose.mainClock.autoAdvance = true
                compose.settle()
                show("dopo lo splash")
                for (step in script) {
                    val (kind, arg) = (step.split(':', limit = 2) + "").take(2)
                    when (kind) {
                        "type" -> arg.split('=', limit = 2).let { (label, text) -> compose.typeInto(label, text) }
                        "click" -> compose.clickOn(arg)
                        "wait" -> Thread.sleep(arg.toLong())
                        else -> error("Passo sconosciuto: $step")
                    }
                    compose.settle()
                    show(step)
                }
            }
        }
    }

    private fun show(step: String) {
        screen++
        println("=== screen-$screen: $step ===")
        compose.roots().forEach { println(it.printToString()) }
        File("target/app/screen-$screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            println(if (result.wasSuccessful()) "RunApp finished OK" else "RunApp failed")
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * Lets time pass, on the app's clock and the wall clock alike (the app's network runs on IO, out of
 * Compose's sight), until the tree stays the same for a while and shows no spinner. A tap given
 * while a late load still moves the screen may be lost.
 */
fun ComposeTestRule.settle() {
    var last = ""
    var same = 0
    repeat(50) {
        waitForIdle()
        val now = roots().joinToString { it.printToString() }
        same = if (now == last) same + 1 else 0
        // A spinner (a progress bar with no range) means a call is still running.
        if (same >= 3 && "ProgressBarRangeInfo(current=0.0, range=0.0..0.0" !in now) return
        last = now
        Thread.sleep(100)
        mainClock.advanceTimeBy(100)
    }
}

private fun ComposeTestRule.roots() = onAllNodes(isRoot()).let { all -> List(all.fetchSemanticsNodes().size) { all[it] } }

/**
 * Types [text] into the first text field after the label [label], in the order the screen reads;
 * where screens are drawn over each other, the last such label (the topmost screen's).
 */
fun SemanticsNodeInteractionsProvider.typeInto(label: String, text: String) {
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    val at = nodes.indexOfLast { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
    require(at >= 0) { "Nessuna etichetta \"$label\"" }
    val field = nodes.drop(at + 1).first { SemanticsActions.SetText in it.config }
    onNode(SemanticsMatcher("campo sotto \"$label\"") { it.id == field.id }, useUnmergedTree = true).performTextInput(text)
}

/**
 * Clicks the last node (the topmost) showing [text] in full, or else as part of its text, scrolled
 * into view first when it can be.
 */
fun SemanticsNodeInteractionsProvider.clickOn(text: String) {
    val exact = onAllNodes(SemanticsMatcher("testo \"$text\"") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    })
    val partial = onAllNodes(SemanticsMatcher("testo con \"$text\"") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { text in it.text } == true
    })
    val matches = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else partial
    val node = matches[matches.fetchSemanticsNodes().lastIndex]
    runCatching { node.performScrollTo() }
    node.performClick()
}
