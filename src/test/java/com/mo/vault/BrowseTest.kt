package com.mo.vault

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest : AppTest() {
    private val scenes by lazy { Stash.findScenes(perPage = 100).scenes }
    private val women by lazy { Stash.findPerformers(perPage = 100).performers.filter { it.gender == "FEMALE" } }

    @Test
    fun homeShelvesKeepTheirRules() {
        unlock()
        waitFor("Surprise Me")
        assertEquals(scenes.filter { it.resumeTime > 30 }.map { it.displayTitle }.toSet(), shelf("Continue Watching").toSet())
        assertTrue(shelf("Favorites").containsAll(listOf("Ava Stone", "Nora Vale")) && "Jack Reed" !in shelf("Favorites"))
        assertTrue(shelf("Recently Added").isNotEmpty() && shelf("Most Watched").isNotEmpty())
        // The hero is the first random pick, so Surprise Me leaves it out.
        val hero = rule.onNodeWithText("Continue Watching").fetchSemanticsNode().parent!!.children[0].texts()[1]
        assertFalse(hero in shelf("Surprise Me"))
        click("Nora Vale")
        waitFor("1991-11-02", substring = true)
    }

    @Test
    fun scenesPageToTheEndAndSortByChip() {
        unlock()
        click("Scenes")
        until(10_000) { grid().size == scenes.size }
        assertEquals(scenes.map { it.displayTitle }.sorted(), grid().sorted())
        click("Longest")
        until(10_000) { grid().size == scenes.size && grid()[0] == scenes.maxBy { it.duration }.displayTitle }
    }

    @Test
    fun peopleListsWomenByNameAndFavorites() {
        unlock()
        click("People")
        until(10_000) { grid().toSet() == women.map { it.name }.toSet() }
        click("Name")
        until(10_000) { grid() == women.map { it.name }.sorted() }
        click("Favorites")
        until(10_000) { grid().toSet() == women.filter { it.favorite }.map { it.name }.toSet() }
    }

    @Test
    fun searchNeedsTwoCharacters() {
        unlock()
        click("Search")
        rule.onNode(hasSetTextAction()).performTextInput("ar")
        waitFor("Mila Hart")
        waitFor("Silver Harbor")
        rule.onNodeWithText("Theo Marsh").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("a")
        until { rule.onAllNodesWithText("Silver Harbor").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Mila Hart").assertDoesNotExist()
    }
}
