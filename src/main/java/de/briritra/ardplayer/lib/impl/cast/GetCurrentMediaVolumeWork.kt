/*
 * Computes the cast volume for a waiting caller on the handler's thread and writes it into
 * returnVal. It then releases the caller's blocker and the shared semaphore.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.SessionManager

import de.briritra.ardplayer.lib.Log

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class GetCurrentMediaVolumeWork(
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadBlocker: Semaphore,
    private val semaphore: Semaphore,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            // target must be a SessionManager. Any other type throws ClassCastException, returnVal
            // keeps its previous value, and both semaphores are still released.
            val manager = target as SessionManager
            val cachedVolume = wrapper.castListener.volumeSetterCache
            // a pending locally set volume wins over the session's reported one
            returnVal.element = if (cachedVolume != null) {
                Log.v("[CCPlayer]", "get (cached) cast volume $cachedVolume")
                cachedVolume
            } else {
                // No session yields 0.0 rather than null, so the caller always receives a number.
                val volume = manager.currentCastSession?.volume ?: 0.0
                Log.v("[CCPlayer]", "get cast volume $volume")
                volume
            }
        } finally {
            sourceThreadBlocker.release()
            semaphore.release()
        }
    }
}
