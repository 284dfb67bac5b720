/*
 * Maps remote and keyboard keys to player actions for a full-screen video view. Each key-down
 * first reveals the controls. Back or Escape then calls onBack, up, left and channel-up step to
 * the previous item, down, right and channel-down step to the next, and center or Enter toggles
 * playback.
 */
package com.fendato.shikoshqip

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

class FullScreenPlayerKeyHandler(
    val onBack: () -> Unit, val onPrev: () -> Unit,
    val onNext: () -> Unit,
    val exoPlayer: ExoPlayer,
    val showControls: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown) {
            // This runs before matching, so even an unhandled key-down shows the controls.
            showControls.value = true
            when (keyEvent.key) {
                Key.Back, Key.Escape -> {
                    onBack()
                    return true
                }

                Key.DirectionUp, Key.ChannelUp, Key.DirectionLeft -> {
                    onPrev()
                    return true
                }

                Key.DirectionDown, Key.ChannelDown, Key.DirectionRight -> {
                    onNext()
                    return true
                }

                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                    } else {
                        exoPlayer.play()
                    }
                    return true
                }
            }
        }
        // Key-ups and unmatched keys return false, so they propagate to other handlers.
        return false
    }
}
