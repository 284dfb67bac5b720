/*
 * Checks status monitoring. Start stores the first status in status_prefs and schedules the unique
 * work. A changed status notifies only when POST_NOTIFICATIONS is granted. Each worker run
 * notifies on a change and enqueues the next run. Work runs through WorkManager's test driver
 * while the main looper is idled to deliver database callbacks.
 */
package com.fendato.shikoshqip

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatusTest {
    @get:Rule
    val host = HostRule()

    private val app = ApplicationProvider.getApplicationContext<ShikoShqipApplication>()
    private val prefs = app.getSharedPreferences("status_prefs", Context.MODE_PRIVATE)
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val channels = FirebaseDatabase.getInstance().reference.child("channels")

    /**
     * Runs the main looper's queued tasks, which include the database's posted listener calls.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun statusWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("StatusCheckWork").get()

    /** Runs the work on WorkManager's threads while the main looper delivers its callbacks. */
    private fun runWork(id: UUID) {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
        // Polls up to 500 times with 10 ms sleeps, about 5 s, before failing.
        repeat(500) {
            if (WorkManager.getInstance(app).getWorkInfoById(id).get()!!.state.isFinished) return
            idle()
            Thread.sleep(10)
        }
        fail("the status check did not finish")
    }

    /** Robolectric started the app before the host was prepared: start it again in the prepared host. */
    private fun start() {
        app.onCreate()
        idle()
    }

    @Test
    fun startStoresTheFirstStatusAndSchedulesTheCheck() {
        start()
        // The default is false, so a pass proves that true was stored.
        assertTrue(prefs.getBoolean("last_status", false))
        assertTrue(notificationTexts().isEmpty())
        assertEquals(TimeUnit.MINUTES.toMillis(15), statusWork().single().initialDelayMillis)
    }

    @Test
    fun monitorNotifiesAChangeFromTheStoredStatusWhenPermitted() {
        start()
        // Deleting channels sets the live status to off; the denied permission then keeps the
        // change silent while it is still stored.
        channels.setValue(null)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        assertFalse(prefs.getBoolean("last_status", true))
        assertTrue(notificationTexts().isEmpty())
        // prepareHost rewrites the data and grants the permission again, so the restart sees on
        // against the stored off.
        prepareHost()
        start()
        assertEquals(listOf("Kanalet jane ndezur"), notificationTexts())
    }

    @Test
    fun workerNotifiesAChangeAndEnqueuesTheNextRun() {
        start()
        val first = statusWork().single()
        channels.setValue(null)
        runWork(first.id)
        assertEquals(listOf("Kanalet jane fikur"), notificationTexts())
        val next = statusWork().single { it.id != first.id }
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        // Later runs wait 30 minutes, against 15 for the first.
        assertEquals(TimeUnit.MINUTES.toMillis(30), next.initialDelayMillis)
        notifications.cancelAll()
        // Status is still off, as stored, so this run posts nothing.
        runWork(next.id)
        assertTrue(notificationTexts().isEmpty())
    }
}
