/*
 * Plays the channel at a remembered index in one ExoPlayer, reloading it whenever that channel
 * changes. A focused Box passes every key event to FullScreenPlayerKeyHandler. The handler's
 * callbacks move the index, and it shares the overlay's visibility state. Each key event also
 * restarts the timer that hides the overlay. System bars are hidden on entry, and
 * FullScreenPlayerDisposeEffect provides the effect's cleanup result.
 */
package com.fendato.shikoshqip

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Plays a channel of the list full screen in one ExoPlayer; the remote's keys go through
 * FullScreenPlayerKeyHandler, and the list's previous and next channels wrap round.
 */
@Composable
fun FullScreenPlayer(channels: List<TvChannel>, start: TvChannel, onClose: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // indexOf gives -1 if start is not in channels; the next line then falls back to showing
    // start.
    var index by remember { mutableIntStateOf(channels.indexOf(start)) }
    val channel = channels.getOrElse(index) { start }
    val exoPlayer = remember { ExoPlayer.Builder(context).build().apply { playWhenReady = true } }
    val showControls = remember { mutableStateOf(true) }
    // Bumped on every key event, down and up alike, so that the hiding timer below starts again.
    var keyEvents by remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }

    DisposableEffect(Unit) {
        val controller = (context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        FullScreenPlayerDisposeEffect(controller, exoPlayer)
    }
    // Only a different channel value reloads the player; MediaItem is fully qualified because this
    // package has its own MediaItem type.
    LaunchedEffect(channel) {
        exoPlayer.setMediaItem(
            androidx.media3.common.MediaItem.Builder().setUri(channel.media.url).setMimeType(channel.media.mimeType).build()
        )
        exoPlayer.prepare()
    }
    // The overlay hides a few seconds after the last key.
    LaunchedEffect(keyEvents) {
        // This also runs once on entry with the count at 0, so the overlay hides 4 s after opening
        // even if no key is pressed.
        delay(4000)
        showControls.value = false
    }
    // The Box must hold focus to receive key events at all.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    BackHandler(onBack = onClose)

    // Both steps wrap modulo the list size: with 3 channels, previous from 0 gives (0 - 1 + 3) % 3
    // = 2 and next from 2 gives 0.
    val keyHandler = FullScreenPlayerKeyHandler(
        onBack = onClose,
        onPrev = { index = (index - 1 + channels.size) % channels.size },
        onNext = { index = (index + 1) % channels.size },
        exoPlayer = exoPlayer,
        showControls = showControls
    )
    Box(Modifier.fillMaxSize().background(Color.Black).onKeyEvent {
        keyEvents++
        keyHandler(it)
    }.focusRequester(focusRequester).focusable()) {
        // PlayerView's own controls are off, so the channel name text is the only overlay.
        AndroidView({ PlayerView(it).apply { player = exoPlayer; useController = false } }, Modifier.fillMaxSize())
        if (showControls.value) {
            Text(channel.name, Modifier.background(Color.Black.copy(alpha = 0.6f)).padding(16.dp),
                color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
    }
}
