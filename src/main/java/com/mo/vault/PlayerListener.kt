/*
 * Mirrors ExoPlayer events into Compose state: the playing and buffering flags follow the player,
 * and reaching the end saves activity and calls onClose with 0.0.
 */
package com.mo.vault

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// Progress is saved before onClose is invoked.
class PlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val onClose: (Double) -> Unit,
    private val bufferingState: MutableState<Boolean>,
    private val positionState: MutableState<Double>,
    private val durationState: MutableState<Double>,
    private val unsavedState: MutableState<Double>,
    private val scene: Scene,
) : Player.Listener {

    override fun onIsPlayingChanged(isNowPlaying: Boolean) {
        isPlayingState.value = isNowPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Every state other than buffering, including ready, idle and ended, clears the flag.
        bufferingState.value = state == Player.STATE_BUFFERING
        // Save progress, then close.
        if (state == Player.STATE_ENDED) {
            // Passes 0.0 as an extra saveActivity argument, unlike the dispose path, which omits
            // it.
            saveActivity(positionState, durationState, unsavedState, scene, 0.0)
            onClose(0.0)
        }
    }
}
