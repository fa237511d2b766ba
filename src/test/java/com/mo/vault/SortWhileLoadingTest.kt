package com.mo.vault

import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Test

/**
 * On the rule's default dispatcher a page request runs on the IO thread, as in the app, so the user
 * can pick a sort while it hangs on the stopped stash stand-in. The test thread sleeps while the
 * stand-in answers, so that no grid is laid out while the answer is written.
 */
class SortWhileLoadingTest : AppTest(EmptyCoroutineContext) {
    private fun sortWhileLoading(tab: String, sort: String) {
        fun signal(name: String) = ProcessBuilder("bash", "-c", "kill -$name ${Stubs.started.getValue("stash.py").pid()}").start().waitFor()
        signal("STOP")
        try {
            click(tab)
            click(sort)
            rule.waitForIdle()
        } finally {
            signal("CONT")
        }
        Thread.sleep(1_000)
    }

    @Test
    fun aSortPickedWhileThePageLoadsGetsItsOwnList() {
        val longest = Stash.findScenes(perPage = 100).scenes.maxBy { it.duration }.displayTitle
        val favorites = Stash.findPerformers(perPage = 100).performers.filter { it.gender == "FEMALE" && it.favorite }.map { it.name }.toSet()
        unlock()
        sortWhileLoading("Scenes", "Longest")
        until(10_000) { grid().firstOrNull() == longest }
        sortWhileLoading("People", "Favorites")
        until(10_000) { grid().toSet() == favorites }
    }
}
