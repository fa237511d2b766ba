/*
 * Draws a full-screen keypad that collects four digits and, once four are entered, hands them to
 * submit. submit either runs a two-step create-and-confirm flow or checks the code with
 * Session.unlock. Which flow runs is decided on each recomposition from Session.hasPin and
 * Session.changingPin. The remembered states digits, firstEntry, error and shake are shared with
 * submit, which resets them after a mismatch or a wrong code so the dots and the message update.
 * When unlocking, a biometric prompt is offered once on first composition and again from the
 * fingerprint key, and success sets Session.locked to false directly.
 */
package com.mo.vault

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.delay

/** Lock screen: first run creates a PIN, later runs unlock with the PIN or biometrics. */
@Composable
fun LockScreen() {
    // creating is true when no PIN exists or a change is under way. It picks the create/confirm
    // branch in submit, the headings, and whether the fingerprint key is shown.
    val creating = !Session.hasPin || Session.changingPin
    val digits = remember { mutableStateOf("") }
    // Holds the first of the two entries while creating. Null means the next four digits are the
    // first entry, so the heading reads "Create a PIN" rather than "Confirm PIN".
    val firstEntry = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Counter that submit increments on each mismatch or wrong PIN.
    val shake = remember { mutableStateOf(0) }
    val context = LocalContext.current

    val shakeOffset = animateFloatAsState(
        targetValue = 0f,
        animationSpec = keyframes {
            durationMillis = 400
            0f at 0
            12f at 60
            -12f at 120
            8f at 180
            -8f at 240
            0f at 300
        },
        label = "shake",
        finishedListener = { },
    )

    // Appends one digit and ignores taps past four. The fourth digit calls submit at once: taps 1,
    // 2, 3, 4 build "1234", and submit receives "1234".
    fun tap(n: Int) {
        if (digits.value.length >= 4) return
        // Clearing the error on any new digit removes the red message as soon as the user starts
        // again.
        error.value = null
        digits.value += n.toString()
        if (digits.value.length == 4) submit(creating, firstEntry, digits, error, shake, digits.value)
    }

    // Keyed on Unit, so the prompt appears only when the screen first composes and not on every
    // recomposition. It is skipped while creating.
    LaunchedEffect(Unit) { if (!creating) promptBiometric(context) }
    LaunchedEffect(shake.value) { if (shake.value > 0) { delay(500) } }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Lock, contentDescription = null, tint = accent, modifier = Modifier.size(32.dp)) }

            Text(
                text = when {
                    !creating -> "Enter PIN"
                    firstEntry.value == null -> "Create a PIN"
                    else -> "Confirm PIN"
                },
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // An error message replaces the hint and turns red until a new digit or a backspace
            // clears it.
            Text(
                text = error.value ?: if (creating) "Choose a 4-digit code" else "Vault is locked",
                color = if (error.value != null) Color(0xFFFF5470) else textSecondary, fontSize = 14.sp,
            )

            // PIN dots
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Dot i is filled when i is less than the number of digits entered. With "12",
                // dots 0 and 1 are filled and dots 2 and 3 stay dim.
                repeat(4) { i ->
                    Box(
                        modifier = Modifier.size(15.dp).clip(CircleShape)
                            .background(if (i < digits.value.length) accent else Color.White.copy(alpha = 0.15f)),
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9)).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        row.forEach { n -> Key(n.toString()) { tap(n) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // In create mode, a spacer the same 76 by 62 size as a key keeps 0 and
                    // backspace in their columns.
                    if (!creating) IconKey(Icons.Filled.Fingerprint) { promptBiometric(context) }
                    else Spacer(Modifier.size(76.dp, 62.dp))
                    Key("0") { tap(0) }
                    IconKey(Icons.Filled.Backspace) {
                        // Backspace on an empty entry does nothing. Otherwise it drops the last
                        // digit and clears any error.
                        if (digits.value.isNotEmpty()) { digits.value = digits.value.dropLast(1); error.value = null }
                    }
                }
            }

            // Shown only during a PIN change. Setting changingPin to false recomputes creating on
            // the next recomposition.
            if (Session.changingPin) {
                TextButton(onClick = { Session.changingPin = false }) { Text("Cancel", color = textSecondary) }
            }
        }
    }
}

/**
 * A fixed 76 by 62 digit key. IconKey and the create-mode spacer use the same size, so the keypad
 * rows line up.
 */
@Composable
private fun Key(label: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.07f),
        modifier = Modifier.size(76.dp, 62.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Transparent counterpart of Key for icon actions, with the same size so it sits in the same grid.
 */
@Composable
private fun IconKey(icon: ImageVector, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = Color.Transparent,
        modifier = Modifier.size(76.dp, 62.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = Color.White)
        }
    }
}

/**
 * Handles a complete four-digit code. In create mode, the first entry is stored and the dots are
 * cleared, and a matching second entry goes to Session.setPin. A mismatch discards the first
 * entry, so the user starts over at "Create a PIN". For example, 1234 then 1243 shows "PINs didn't
 * match" and returns to step one. In unlock mode, a code that Session.unlock rejects shows "Wrong
 * PIN" and clears the dots.
 */
private fun submit(
    creating: Boolean, firstEntry: MutableState<String?>, digits: MutableState<String>,
    error: MutableState<String?>, shake: MutableState<Int>, code: String,
) {
    if (creating) {
        val first = firstEntry.value
        if (first == null) {
            firstEntry.value = code
            digits.value = ""
        } else if (first == code) {
            Session.setPin(code)
        } else {
            firstEntry.value = null
            error.value = "PINs didn't match"
            shake.value += 1
            digits.value = ""
        }
    } else {
        if (!Session.unlock(code)) {
            error.value = "Wrong PIN"
            shake.value += 1
            digits.value = ""
        }
    }
}

/** Prompt biometric unlock when available. */
private fun promptBiometric(context: Context) {
    // BiometricPrompt needs a FragmentActivity host. Any other context returns silently, leaving
    // the keypad as the only way in.
    val activity = context as? FragmentActivity ?: return
    val manager = BiometricManager.from(context)
    // Returns without prompting unless weak-class biometrics are available and enrolled.
    if (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) return
    val prompt = BiometricPrompt(
        activity, ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
            // Only success is handled. An error, a cancel or the "Use PIN" button leaves the
            // keypad on screen.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                Session.locked = false
            }
        },
    )
    // BiometricPrompt requires a negative button when device credential is not among the allowed
    // authenticators. "Use PIN" fills that role.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock Vault")
        .setNegativeButtonText("Use PIN")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        .build()
    prompt.authenticate(info)
}
