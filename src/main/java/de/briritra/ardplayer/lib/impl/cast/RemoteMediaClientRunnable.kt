/*
 * Runs on the handler's thread and reads the current cast session's remote media client into
 * returnVal, which stays null when there is no session.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class RemoteMediaClientRunnable(
    private val returnVal: Ref.ObjectRef<RemoteMediaClient?>,
    private val target: Any,
    private val sourceThreadSemaphore: Semaphore,
    private val semaphore: Semaphore
) : Runnable {
    override fun run() {
        try {
            // target must be a SessionManager, or the cast throws, but finally still frees both
            // waiters.
            returnVal.element =
                (target as SessionManager).currentCastSession?.remoteMediaClient
        } finally {
            // Released only after returnVal is written, so a thread waiting here sees the result.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
