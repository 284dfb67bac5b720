/*
 * Application class that, at startup, restores the saved channel status, signs in to Firebase
 * anonymously when no user exists, then reads the channels query once and schedules a background
 * StatusCheckWorker. Status is a boolean, true when the channels query returns data, kept in
 * lastKnownStatus and in the status_prefs key last_status, which the worker also reads and writes.
 * A change from the stored status raises a high-priority notification through the companion's
 * showStatusNotification, which the worker calls too.
 */
package com.fendato.shikoshqip

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.TimeUnit

class ShikoShqipApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Null until a status is restored from preferences or read once; null lets the first read
     * store a status without notifying.
     */
    private var lastKnownStatus: Boolean? = null
    private var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("ShikoShqipApp", "Application.onCreate() started")
        
        // Setup UncaughtExceptionHandler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Logs every uncaught exception, then hands it to the previous default handler so normal
        // crash handling still runs; with no previous handler the exception is only logged.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("ShikoShqipAppCrash", "Uncaught exception in Application thread ${t.name}", e)
            defaultHandler?.uncaughtException(t, e)
        }
        
        registerActivityLifecycleCallbacks(this)
        
        // Restore last known status
        val prefs = getSharedPreferences("status_prefs", MODE_PRIVATE)
        // The contains check keeps lastKnownStatus null on a first launch; the default true is
        // never used.
        if (prefs.contains("last_status")) {
            lastKnownStatus = prefs.getBoolean("last_status", true)
        }
        
        // Sign in, then start the status monitor and background checks
        initDelayedServices()
    }

    /**
     * Every path, including the exception path, ends by starting the status read and scheduling
     * the worker; in the sign-in path both wait until sign-in completes, whether it succeeded or
     * failed.
     */
    private fun initDelayedServices() {
        Log.d("ShikoShqipApp", "Initializing delayed services")
        
        try {
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser == null) {
                Log.d("ShikoShqipApp", "Signing in anonymously...")
                auth.signInAnonymously().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d("ShikoShqipApp", "Anonymous sign-in successful")
                    } else {
                        Log.e("ShikoShqipApp", "Anonymous sign-in failed", task.exception)
                    }
                    startStatusMonitor()
                    scheduleBackgroundCheck()
                }
            } else {
                Log.d("ShikoShqipApp", "User already signed in: ${auth.currentUser?.uid}")
                startStatusMonitor()
                scheduleBackgroundCheck()
            }
        } catch (e: Exception) {
            Log.e("ShikoShqipApp", "Error in initDelayedServices", e)
            // Fallback to starting without auth
            startStatusMonitor()
            scheduleBackgroundCheck()
        }

        createNotificationChannel()
    }

    /**
     * One-shot work 15 minutes out; KEEP leaves any StatusCheckWork already enqueued or running
     * untouched, so an app start does not reset the chain the worker reschedules.
     */
    private fun scheduleBackgroundCheck() {
        val workRequest = OneTimeWorkRequestBuilder<StatusCheckWorker>()
            .setInitialDelay(15, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(this).enqueueUniqueWork(
            "StatusCheckWork",
            ExistingWorkPolicy.KEEP,
            workRequest
        )
    }

    /**
     * Reads the channels query a single time, not continuously; limitToFirst(1) fetches at most
     * one child, enough to tell empty from non-empty.
     */
    private fun startStatusMonitor() {
        Log.d("ShikoShqipApp", "Starting status monitor")
        try {
            val db = FirebaseDatabase.getInstance("https://example-project-default-rtdb.europe-west1.firebasedatabase.example")
            db.reference.child("channels").limitToFirst(1).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val currentStatus = snapshot.exists()
                    Log.d("ShikoShqipApp", "Status check successful: $currentStatus")
                    
                    // Example: stored true, read false, so handleStatusChange notifies; stored
                    // null or equal, so the read value is only saved.
                    if (lastKnownStatus != null && lastKnownStatus != currentStatus) {
                        handleStatusChange(currentStatus)
                    } else {
                        lastKnownStatus = currentStatus
                        getSharedPreferences("status_prefs", MODE_PRIVATE).edit().putBoolean("last_status", currentStatus).apply()
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.w("ShikoShqipApp", "Status check cancelled/failed: ${error.message}")
                    // Only a permission denial is treated as off; other failures keep the status
                    // as is.
                    if (error.code == DatabaseError.PERMISSION_DENIED) {
                        handleStatusChange(false)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("ShikoShqipApp", "Error starting status monitor", e)
        }
    }

    /**
     * Notifies only when status differs from lastKnownStatus, saving it to memory and preferences
     * first; null counts as different, so null and false notifies.
     */
    private fun handleStatusChange(status: Boolean) {
        if (lastKnownStatus != status) {
            Log.d("ShikoShqip", "Status changed to: $status. Sending notification.")
            lastKnownStatus = status
            getSharedPreferences("status_prefs", MODE_PRIVATE).edit().putBoolean("last_status", status).apply()
            showStatusNotification(this, status)
        }
    }
    
    /**
     * Channels exist only on API 26 and above; CHANNEL_STATUS_ID must match the id the
     * notification builder uses, and recreating an existing channel does not duplicate it.
     */
    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "Channel Status Updates"
            val description = "Alerts when channels are turned ON or OFF"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("CHANNEL_STATUS_ID", name, importance).apply {
                this.description = description
                enableVibration(true)
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Static so the worker can post without the Application instance. On API 33 and above it
         * returns silently without the notification permission; below that no runtime check
         * applies.
         */
        fun showStatusNotification(context: Context, status: Boolean) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) 
                    != PackageManager.PERMISSION_GRANTED) {
                    Log.w("ShikoShqip", "Cannot show notification: Permission not granted")
                    return
                }
            }

            val statusText = if (status) "Kanalet jane ndezur" else "Kanalet jane fikur"
            
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
                // makes a tap open a fresh MainActivity task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across notifications;
            // FLAG_IMMUTABLE sets the mutability Android 12 and above require.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context, 
                0, 
                intent, 
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val builder = NotificationCompat.Builder(context, "CHANNEL_STATUS_ID")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Shiko Shqip Status")
                .setContentText(statusText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            try {
                with(NotificationManagerCompat.from(context)) {
                    // The fixed id 1001 makes each status notification replace the previous one
                    // instead of stacking.
                    notify(1001, builder.build())
                }
                Log.d("ShikoShqip", "Notification sent: $statusText")
            } catch (e: Exception) {
                Log.e("ShikoShqip", "Failed to send notification", e)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * currentActivity follows the most recently started or resumed activity and is cleared on
     * destroy.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }
    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }
}
