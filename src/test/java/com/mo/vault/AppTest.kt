package com.mo.vault

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.Socket
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/**
 * MainActivity as a user meets it, against the stand-ins of stubs/ on the ports that Config reads:
 * Session, an object, is reset before each launch.
 *
 * Effects run on a StandardTestDispatcher unless a test hands the rule another effectContext: an
 * effect then writes its state on the test thread, as it does on the main thread in the app. On the
 * rule's default dispatcher it goes on from an io { } call on the IO thread, and a lazy list that
 * is laid out meanwhile can miss what it writes.
 */
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTest(effectContext: CoroutineContext = StandardTestDispatcher()) {
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() {
            Stubs.start("stash.py", Config.STASH)
            Session.locked = true
            Session.changingPin = false
        }

        // Runs what the activity's teardown posted, Compose's snapshot notice among it: Robolectric
        // drops the main looper's queue between tests, and a dropped notice leaves Compose busy.
        override fun after() = ShadowLooper.idleMainLooper()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(effectContext)

    fun type(pin: String) = pin.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** Creates the PIN 1234 on first run, which unlocks. */
    fun unlock() {
        type("1234")
        type("1234")
        rule.onNodeWithText("Home").assertExists()
    }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** The first text of each item of the screen's last list: the grid below any chips. */
    fun grid() = rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().last().children.map { it.texts()[0] }

    /** The first text of each card of the Home shelf under header. */
    fun shelf(header: String): List<String> {
        val home = rule.onNode(hasScrollAction() and hasAnyChild(hasText(header))).fetchSemanticsNode().children
        return home[home.indexOfFirst { header in it.texts() } + 1].children.map { it.texts()[0] }
    }

    fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    /**
     * Waits as rule.waitUntil does, idling the main looper on each check: state that a call writes
     * off the main thread reaches the composition through it, and waitUntil alone leaves it paused.
     */
    fun until(timeoutMillis: Long = 1_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { ShadowLooper.idleMainLooper(); condition() }

    fun waitFor(text: String, substring: Boolean = false) =
        until(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The app goes to the background (ON_STOP) and comes back. */
    fun background() {
        rule.waitForIdle()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }
}

/** Starts a stand-in of stubs/ on the port of url, unless one answers there; it ends with the JVM. */
object Stubs {
    val started = mutableMapOf<String, Process>()

    fun up(url: String) = runCatching { Socket("127.0.0.1", URL(url).port).close() }.isSuccess

    fun start(script: String, url: String, vararg args: String): Process? {
        if (up(url)) return null
        val p = ProcessBuilder("python3", "stubs/$script", URL(url).port.toString(), *args).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        started[script] = p
        repeat(50) { if (up(url)) return p; Thread.sleep(100) }
        error("$script did not start")
    }
}
