package com.mo.vault

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LockTest : AppTest() {
    @Test
    fun firstRunCreatesPinAndOpensTheApp() {
        rule.onNodeWithText("Create a PIN").assertExists()
        type("1234")
        rule.onNodeWithText("Confirm PIN").assertExists()
        type("1234")
        for (tab in listOf("Home", "Scenes", "People", "Search", "TV")) rule.onNodeWithText(tab).assertExists()
    }
}
