/*
 * Cleanup result for a Compose DisposableEffect. When the effect leaves composition, it shows the
 * system bars again if a controller exists, then releases the player.
 */
package com.fendato.shikoshqip

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer

class FullScreenPlayerDisposeEffect(
    val controller: WindowInsetsControllerCompat?,
    val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
        exoPlayer.release()
    }
}
