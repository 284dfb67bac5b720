/*
 * Starts the app's Compose UI and connects its callbacks to platform services. Before the content
 * is set, it installs a crash-logging handler and, on Android 13 and later, asks for notification
 * permission. An icon change shows a status notification through ShikoShqipApplication. Choosing a
 * channel logs a Firebase analytics event and then calls the success callback. The ad callback
 * reports the ad as finished at once.
 */
package com.fendato.shikoshqip

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.analytics.FirebaseAnalytics
import com.fendato.shikoshqip.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ShikoShqipApp", "MainActivity.onCreate() started")

        // Log uncaught exceptions on any thread, then pass them to the previous handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("ShikoShqipCrash", "Uncaught exception in MainActivity thread ${t.name}", e)
            // The safe call means that when no earlier handler was set, the exception is only
            // logged here.
            defaultHandler?.uncaughtException(t, e)
        }
        
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is asynchronous and this class never reads the result for code 101, so
            // setup continues whether or not the user grants it.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
        }
        enableEdgeToEdge()
        
        Log.d("ShikoShqipApp", "Setting content...")
        setContent {
            Log.d("ShikoShqipApp", "Entering setContent block")
            MyApplicationTheme {
                // A surface container using the 'background' color from the theme
                Log.d("ShikoShqipApp", "Entering MyApplicationTheme content")
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Log.d("ShikoShqipApp", "Composing ShikoShqipAppContent")
                    ShikoShqipAppContent(
                        onIconChange = { name -> ShikoShqipApplication.showStatusNotification(this@MainActivity, name) },
                        onWatchTv = { channel, onSuccess ->
                            logAnalytics(channel)
                            onSuccess()
                        },
                        onPlayAd = { onAdFinished -> 
                            onAdFinished()
                        }
                    )
                }
            }
        }
    }

    /**
     * Sends a SELECT_CONTENT event whose item id is the channel key, whose item name is the
     * channel name, and whose content type is "video".
     */
    private fun logAnalytics(channel: TvChannel) {
        // Any exception is swallowed so an analytics failure cannot stop playback in onWatchTv.
        try {
            val bundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, channel.key)
                putString(FirebaseAnalytics.Param.ITEM_NAME, channel.name)
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video")
            }
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        } catch (e: Exception) {
            // Analytics errors are ignored
        }
    }
}
