/*
 * UI tests for a scene's detail screen that check what it shows and what Stash stores after an
 * action. Most tests reach the scene through the app's own navigation. The last test calls the
 * player listener directly, without opening any screen.
 */
package com.mo.vault

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Test

class SceneTest : AppTest() {
    /**
     * Reads the scene from Stash before touching the UI, so its stored fields are the baseline for
     * later assertions. Waiting for "Play" confirms the detail screen has loaded.
     */
    private fun open(id: String): Scene {
        val scene = Stash.findScene(id)
        unlock()
        click("Scenes")
        waitFor(scene.displayTitle)
        click(scene.displayTitle)
        waitFor("Play")
        return scene
    }

    @Test
    fun sceneShowsItsLinksAndATagListsItsScenes() {
        val s = open("20")
        rule.onNodeWithText(s.displayTitle).assertExists()
        // The studio name is expected in upper case.
        rule.onNodeWithText(s.studio!!.name.uppercase()).assertExists()
        for (p in s.performers) rule.onNodeWithText(p.name).assertExists()
        // Markers with their times; a blank title shows the marker's tag.
        rule.onNodeWithText("Opening").assertExists()
        rule.onNodeWithText(Fmt.clock(s.sceneMarkers[1].seconds)).assertExists()
        rule.onNodeWithText("Finale").assertExists()
        val tag = s.tags[0]
        click(tag.name)
        // Builds the expected list from up to 100 scenes. The grid is compared as a set, so the
        // order is not checked.
        val tagged = Stash.findScenes(perPage = 100).scenes.filter { tag in it.tags }.map { it.displayTitle }
        until(10_000) { grid().toSet() == tagged.toSet() }
        rule.onAllNodes(hasClickAction())[0].performClick()
        waitFor(s.displayTitle)
    }

    @Test
    fun oRaisesTheCount() {
        val s = open("2")
        // The button label shows the current count, so one click should make it read count + 1,
        // both on screen and in Stash.
        click("O ${s.oCounter}")
        waitFor("O ${s.oCounter + 1}")
        assertEquals(s.oCounter + 1, Stash.findScene("2").oCounter)
    }

    @Test
    fun playingFromAMarkerThenClosingSavesItsTimeAndAPlay() {
        val s = open("20")
        click("Opening")
        waitFor("0:30 / ", substring = true)
        click("Close")
        waitFor("Play")
        // The saved values are polled for up to 5 s. The expected resume time of 30.0 is the
        // "Opening" marker's start, confirmed by the "0:30 / " wait.
        until(5_000) { Stash.findScene("20").let { it.playCount == s.playCount + 1 && it.resumeTime == 30.0 } }
    }

    @Test
    fun anEndedSceneClosesAndResumesFromTheStart() {
        val s = Stash.findScene("3")
        val position = mutableStateOf(s.duration)
        var closedAt: Double? = null
        // The position starts at the scene's end. After ENDED, the listener should report a close
        // at 0.0 and reset the position to 0.
        val listener = PlayerListener(mutableStateOf(true), { closedAt = it }, mutableStateOf(false), position, mutableStateOf(s.duration), mutableStateOf(60.0), s)
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(0.0, closedAt)
        // The save on dispose that follows repeats it.
        assertEquals(0.0, position.value, 0.0)
        until(5_000) { Stash.findScene("3").resumeTime == 0.0 }
    }
}
