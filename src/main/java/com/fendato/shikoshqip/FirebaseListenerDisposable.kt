/*
 * Compose disposal result that detaches the Firebase value listener held in a shared state when
 * the effect leaves the composition.
 */
package com.fendato.shikoshqip

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FirebaseListenerDisposable(
    private val firebaseListener: MutableState<ValueEventListener?>
) : DisposableEffectResult {
    override fun dispose() {
        // Read only at disposal, so the latest stored listener is removed; null skips removal.
        val listenerToRemove = firebaseListener.value
        if (listenerToRemove != null) {
            Log.d("ShikoShqipApp", "Removing Firebase listener in onDispose")
            FirebaseDatabase.getInstance().reference.removeEventListener(listenerToRemove)
        }
    }
}
