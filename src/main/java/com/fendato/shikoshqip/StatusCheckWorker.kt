/*
 * Background worker that rechecks the channels status, signing in anonymously first when no
 * Firebase user exists. doWork blocks its thread on a latch for up to 30 seconds while the
 * asynchronous sign-in and read complete, then enqueues the next run 30 minutes later under the
 * same unique name the Application uses. onCheckComplete compares the read status with last_status
 * in status_prefs, shared with the Application, and notifies through its companion on a change.
 */
package com.fendato.shikoshqip

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class StatusCheckWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Log.d("ShikoShqipApp", "WorkManager: Starting status check")
        // Released by onCheckComplete's finally block once the read finishes, successful or not.
        val latch = CountDownLatch(1)
        
        val db = FirebaseDatabase.getInstance("https://example-project-default-rtdb.europe-west1.firebasedatabase.example")
        val auth = FirebaseAuth.getInstance()
        
        if (auth.currentUser == null) {
            auth.signInAnonymously().addOnCompleteListener { task: Task<AuthResult> ->
                signInThenCheck(db, this, latch, task)
            }
        } else {
            performCheck(db, this, latch)
        }
        
        try {
            // Whether the read finished or 30 seconds passed, the run goes on to reschedule and
            // report success; only an interruption returns retry without rescheduling.
            latch.await(30, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            return Result.retry()
        }
        
        // Reschedule after this run: KEEP would drop the request while this work is still running
        val nextRequest = OneTimeWorkRequestBuilder<StatusCheckWorker>()
            .setInitialDelay(30, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "StatusCheckWork",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            nextRequest
        )

        return Result.success()
    }

    companion object {
        /**
         * limitToFirst(1) reads at most one child; the callback receives the task whether it
         * succeeded or failed.
         */
        private fun performCheck(db: FirebaseDatabase, worker: StatusCheckWorker, latch: CountDownLatch) {
            db.reference.child("channels").limitToFirst(1).get().addOnCompleteListener { task: Task<DataSnapshot> ->
                onCheckComplete(worker, latch, task)
            }
        }

        /**
         * Proceeds to the read regardless of the sign-in outcome.
         */
        private fun signInThenCheck(
            db: FirebaseDatabase,
            worker: StatusCheckWorker,
            latch: CountDownLatch,
            task: Task<AuthResult>
        ) {
            performCheck(db, worker, latch)
        }

        private fun onCheckComplete(worker: StatusCheckWorker, latch: CountDownLatch, task: Task<DataSnapshot>) {
            try {
                if (task.isSuccessful) {
                    val currentStatus = task.result.exists()
                    Log.d("ShikoShqipApp", "WorkManager: Check complete. Success: true, Status: $currentStatus")
                    
                    val prefs = worker.applicationContext.getSharedPreferences("status_prefs", Context.MODE_PRIVATE)
                    // Null means nothing stored yet, so that run saves the status without
                    // notifying. Example: stored true, read false, so it saves false and notifies.
                    val lastStatus = if (prefs.contains("last_status")) prefs.getBoolean("last_status", true) else null

                    if (lastStatus != null) {
                        if (lastStatus != currentStatus) {
                            // Status changed! Notify.
                            prefs.edit().putBoolean("last_status", currentStatus).apply()
                            ShikoShqipApplication.showStatusNotification(worker.applicationContext, currentStatus)
                        }
                    } else {
                        prefs.edit().putBoolean("last_status", currentStatus).apply()
                    }
                } else {
                    // On a failed read nothing is stored or notified.
                    Log.e("ShikoShqipApp", "WorkManager: Check failed", task.exception)
                }
            } finally {
                latch.countDown()
            }
        }
    }
}
