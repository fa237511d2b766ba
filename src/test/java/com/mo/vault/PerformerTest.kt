package com.mo.vault

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class PerformerTest : AppTest() {
    private fun open(name: String) {
        unlock()
        click("People")
        waitFor(name)
        click(name)
    }

    @Test
    fun performerShowsTheirDataAndOnlyTheirScenes() {
        open("Nora Vale")
        waitFor("1991-11-02", substring = true)
        rule.onNodeWithText("165 cm · 36C-26-37").assertExists()
        rule.onNodeWithText("Known for night shoots.").assertExists()
        val theirs = Stash.findScenes(perPage = 100).scenes.filter { s -> s.performers.any { it.name == "Nora Vale" } }
        until(10_000) { grid().toSet() == theirs.map { it.displayTitle }.toSet() }
    }

    @Test
    fun favoriteToggleReachesTheServerAndPeopleFavorites() {
        open("Lena Brook")
        waitFor("Favorite")
        click("Favorite")
        until(5_000) { Stash.findPerformers(q = "Lena Brook").performers.single().favorite }
        rule.onAllNodes(hasClickAction())[0].performClick()
        click("Favorites")
        until(10_000) { "Lena Brook" in grid() }
    }
}
