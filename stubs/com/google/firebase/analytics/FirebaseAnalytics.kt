/*
 * Stand-in for Firebase Analytics, which no registry here serves: logEvent writes the event to the
 * log instead of sending it.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name: $params")
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
