package com.mo.vault

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteTest : AppTest() {
    private var hub: Process? = null

    private fun startHub(vararg args: String) {
        hub = Stubs.start("hub.py", Config.HUB, *args)
    }

    @After
    fun stopHub() {
        hub?.destroy()
        hub?.waitFor()
    }

    private fun tv(key: String) = Json.parseToJsonElement(Hub.status()!!).jsonObject["status"]!!.jsonObject[key]!!.jsonPrimitive

    @Test
    fun tvTabSaysWhenTheHubOrItsTvIsAway() {
        startHub()
        unlock()
        click("TV")
        waitFor("Nothing playing on the TV.")
        stopHub()
        waitFor("TV not connected")
        startHub()
        waitFor("Nothing playing on the TV.")
        stopHub()
        startHub("--disconnected")
        // A poll after the hub is back still finds its TV away.
        val polled = System.currentTimeMillis() + 3_000
        until(5_000) { System.currentTimeMillis() > polled }
        rule.onNodeWithText("TV not connected").assertExists()
    }

    @Test
    fun playOnTvThenTheRemotePausesAndNudges() {
        startHub()
        val s = Stash.findScene("9")
        unlock()
        click("Scenes")
        waitFor(s.displayTitle)
        click(s.displayTitle)
        waitFor("Play on TV")
        click("Play on TV")
        waitFor("Sent to the TV")
        rule.onAllNodes(hasClickAction())[0].performClick()
        click("TV")
        waitFor(s.displayTitle)
        rule.onNodeWithText("Playing on Apple TV").assertExists()
        // The remote's three round buttons carry no text: back 15 s, play/pause, forward 15 s.
        val buttons = rule.onAllNodes(hasClickAction() and !hasText("", substring = true))
        buttons[1].performClick()
        waitFor("Paused on Apple TV")
        val at = tv("position").double
        assertTrue(at >= s.resumeTime)
        buttons[2].performClick()
        until(5_000) { tv("position").double == at + 15 }
        buttons[0].performClick()
        until(5_000) { tv("position").double == at }
    }
}
