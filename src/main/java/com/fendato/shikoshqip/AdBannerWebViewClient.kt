/*
 * Routes link taps inside an ad WebView. URLs containing the ad host stay in the WebView. Any
 * other URL goes to an external viewer and is reported through the optional click callback.
 */
package com.fendato.shikoshqip

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

class AdBannerWebViewClient(private val context: Context, private val onAdClicked: (() -> Unit)?) : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                if (url.contains("highperformanceformat.com")) {
                    // Let the ad load fully inside WebView
                    return false
                }
                // Any failure to start the external viewer returns false, so the WebView loads the
                // URL itself and the callback never fires.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                    onAdClicked?.invoke()
                    return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
