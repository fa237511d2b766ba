/*
 * Compose cleanup for a player session: dispose records progress from the shared position,
 * duration and unsaved states before the player is torn down.
 */
package com.mo.vault

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// Saves progress, then detaches the listener and releases the ExoPlayer.
class PlayerDisposable(
    private val exo: ExoPlayer,
    private val listener: PlayerListener,
    private val positionState: MutableState<Double>,
    private val durationState: MutableState<Double>,
    private val unsavedState: MutableState<Double>,
    private val scene: Scene,
) : DisposableEffectResult {
    override fun dispose() {
        saveActivity(positionState, durationState, unsavedState, scene)
        exo.removeListener(listener)
        // An ExoPlayer cannot be reused after release, so nothing may call exo afterwards.
        exo.release()
    }
}
