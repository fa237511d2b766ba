package com.mo.vault

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

class LockTest : AppTest() {
    @Test
    fun firstRunCreatesPinAndOpensTheApp() {
        rule.onNodeWithText("Create a PIN").assertExists()
        type("1234")
        rule.onNodeWithText("Confirm PIN").assertExists()
        type("1234")
        for (tab in listOf("Home", "Scenes", "People", "Search", "TV")) rule.onNodeWithText(tab).assertExists()
    }

    @Test
    fun mismatchedConfirmationStartsOver() {
        type("1234")
        type("5678")
        rule.onNodeWithText("PINs didn't match").assertExists()
        rule.onNodeWithText("Create a PIN").assertExists()
        type("5678")
        type("5678")
        rule.onNodeWithText("Home").assertExists()
    }

    @Test
    fun onlyTheRightPinUnlocks() {
        unlock()
        background()
        rule.onNodeWithText("Enter PIN").assertExists()
        type("1111")
        rule.onNodeWithText("Wrong PIN").assertExists()
        type("1234")
        rule.onNodeWithText("Home").assertExists()
    }

    @Test
    fun biometricsUnlockFromThePromptAtStartOrTheFingerprintKey() {
        unlock()
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        background()
        // The prompt opens by itself; its answers reach androidx's callback through the main looper.
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        val atStart = ShadowBiometricPrompt.getCurrentPrompt()
        ShadowBiometricPrompt.cancelCurrentSession()
        ShadowLooper.idleMainLooper()
        rule.onNodeWithText("Enter PIN").assertExists()
        // Keys in order: 1 to 9, then the fingerprint key.
        rule.onAllNodes(hasClickAction())[9].performClick()
        until { ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== atStart } }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        rule.onNodeWithText("Home").assertExists()
    }

    @Test
    fun relockReopensOnTheFirstTab() {
        unlock()
        rule.onNodeWithText("Scenes").performClick()
        waitFor("Silver Harbor")
        rule.onNodeWithText("Silver Harbor").performClick()
        waitFor("Play")
        background()
        type("1234")
        waitFor("Recently Added")
        rule.onNodeWithText("Scenes").assertExists()
    }

    @Test
    fun changePinReplacesTheOldOne() {
        unlock()
        waitFor("Change PIN")
        rule.onNodeWithText("Change PIN").performClick()
        rule.onNodeWithText("Cancel").performClick()
        waitFor("Change PIN")
        rule.onNodeWithText("Change PIN").performClick()
        rule.onNodeWithText("Create a PIN").assertExists()
        type("5678")
        type("5678")
        background()
        type("1234")
        rule.onNodeWithText("Wrong PIN").assertExists()
        type("5678")
        rule.onNodeWithText("Home").assertExists()
    }
}
