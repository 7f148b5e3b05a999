/*
 * Sets the cast session volume from a 0 to 100 value. It skips the call when the listener's
 * current volume or the last value sent already matches.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.SessionManager
import de.briritra.ardplayer.lib.Log
import java.util.concurrent.Semaphore

class SetCastVolumeRunnable(
    private val context: Any,
    private val semaphore: Semaphore,
    private val vol: Float,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            val sessionManager = context as SessionManager
            Log.v(TAG, "set cast volume $vol")
            // Converts the value to the 0.0 to 1.0 scale, so 75f becomes 0.75.
            val volume = vol.toDouble() / 100.0
            if (wrapper.castListener.currentVolume == volume || wrapper.castListener.volumeSetterCache == volume) {
                Log.v(TAG, "volume already matches, bail")
            } else {
                // Caching before the set lets a repeat of the same value bail before the session
                // reports it back.
                wrapper.castListener.volumeSetterCache = volume
                sessionManager.currentCastSession?.volume = volume
            }
        } finally {
            // Returns the permit taken by SetMediaVolumeRunnable, even when the set fails.
            semaphore.release()
        }
    }

    companion object {
        private const val TAG = "[CCPlayer]"
    }

}
