/*
 * Shows a phone-side remote for whatever is playing on the Apple TV, driven entirely by a polling
 * loop. Every 2.5 seconds the loop calls Hub.status inside io, parses the JSON and copies six
 * fields into Compose state. Those fields then choose one of three views: not connected, nothing
 * playing, or now-playing with progress and controls. Button taps call Hub.control on fresh
 * background threads and never touch local state, so the screen only reflects a command after a
 * later poll reports it.
 */
package com.mo.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.TvOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Apple Remote control: Android becomes a play/pause/±15s remote for the Apple TV. */
@Composable
fun RemoteScreen() {
    // These six values change only inside the polling loop, and a null status clears only
    // connected. The other fields keep their last values until a parse succeeds.
    var connected by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf<String?>(null) }
    var state by remember { mutableStateOf("") }
    var position by remember { mutableStateOf(0.0) }
    var duration by remember { mutableStateOf(0.0) }
    var playing by remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once when the screen enters composition. The endless loop stops
    // only when that coroutine is cancelled as the screen leaves, which takes effect at the
    // suspension points.
    LaunchedEffect(Unit) {
        while (true) {
            val raw = io { Hub.status() }
            // A parse error is swallowed, so the previous state stays. Fields already assigned
            // before the throw keep their new values, so a partial update is possible.
            if (raw == null) connected = false else try {
                val r = Json.parseToJsonElement(raw).jsonObject
                // A missing key or a non-boolean value both count as disconnected.
                connected = r["tv_connected"]?.jsonPrimitive?.booleanOrNull ?: false
                val s = r["status"]?.jsonObject
                title = s?.get("title")?.jsonPrimitive?.contentOrNull
                state = s?.get("state")?.jsonPrimitive?.contentOrNull ?: ""
                position = s?.get("position")?.jsonPrimitive?.doubleOrNull ?: 0.0
                duration = s?.get("duration")?.jsonPrimitive?.doubleOrNull ?: 0.0
                // Playing depends only on whether a sceneId key exists, even one holding JSON
                // null, and not on state. A paused scene therefore still shows the controls.
                playing = s?.get("sceneId") != null
            } catch (_: Throwable) {}
            delay(2500)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(bgColor), contentAlignment = Alignment.Center) {
        // Connection is checked before playback, so stale title or playing values are hidden while
        // the TV is unreachable.
        if (!connected) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.TvOff, null, tint = textSecondary, modifier = Modifier.size(48.dp))
                Text("TV not connected", color = Color.White, fontWeight = FontWeight.Bold)
                Text("Open Vault on the Apple TV.", color = textSecondary, fontSize = 13.sp)
            }
        } else if (!playing) {
            Text("Nothing playing on the TV.", color = textSecondary)
        } else {
            Column(modifier = Modifier.padding(24.dp).widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title ?: "Playing", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(if (state == "paused") "Paused on Apple TV" else "Playing on Apple TV", color = textSecondary, fontSize = 13.sp)
                // Position 30 with duration 120 gives 0.25. Zero duration gives 0 instead of
                // dividing by zero, and a position past the end is clamped to 1.
                LinearProgressIndicator(progress = { if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f }, modifier = Modifier.fillMaxWidth(), color = accent, trackColor = Color.White.copy(alpha = 0.15f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(Fmt.clock(position), color = textSecondary, fontSize = 12.sp)
                    // Remaining time is floored at zero: position 130 with duration 120 shows
                    // -0:00 rather than a negative clock.
                    Text("-" + Fmt.clock((duration - position).coerceAtLeast(0.0)), color = textSecondary, fontSize = 12.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each tap starts its own thread, so quick taps may reach Hub in any order.
                    Ctl(Icons.Default.Replay10) { Thread { Hub.control("nudge", -15.0) }.start() }
                    // The command is chosen from the state at tap time, which can lag the TV by up
                    // to one poll interval.
                    Surface(onClick = { Thread { Hub.control(if (state == "paused") "play" else "pause") }.start() },
                        shape = CircleShape, color = accent, modifier = Modifier.size(72.dp)) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(if (state == "paused") Icons.Default.PlayArrow else Icons.Default.Pause, null,
                                tint = Color.Black, modifier = Modifier.size(34.dp))
                        }
                    }
                    Ctl(Icons.Default.Forward10) { Thread { Hub.control("nudge", 15.0) }.start() }
                }
            }
        }
    }
}

/**
 * A 56dp round secondary button, smaller than the central 72dp play/pause circle.
 */
@Composable
private fun Ctl(icon: ImageVector, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = CircleShape, color = card2Color, modifier = Modifier.size(56.dp)) {
        Box(contentAlignment = Alignment.Center) { Icon(icon, null, tint = Color.White) }
    }
}
