package com.fendato.shikoshqip

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part that Robolectric leaves out: stubs/database.json written into the database
 * stand-in, and POST_NOTIFICATIONS granted as a user would.
 */
fun prepareHost() {
    FirebaseDatabase.getInstance().reference.setValue(json(JSONObject(File("stubs/database.json").readText())))
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

private fun json(value: Any?): Any? =
    if (value is JSONObject) value.keys().asSequence().associateWith { json(value.get(it)) } else value

/** The host for tests, with WorkManager's test set-up in place of the manifest's provider. */
class HostRule : ExternalResource() {
    override fun before() {
        prepareHost()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(), Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS
        )
    }
}

fun <T : View> View.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

/** The texts of the status notifications that are showing. */
fun notificationTexts() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java))
    .allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
