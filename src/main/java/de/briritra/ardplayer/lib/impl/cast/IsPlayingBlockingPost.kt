/*
 * Runs on the handler's thread, storing the remote client's playing flag in returnVal for whoever
 * waits on sourceThreadSemaphore.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class IsPlayingBlockingPost(private val returnVal: Ref.ObjectRef<Any>, private val target: Any?, private val sourceThreadSemaphore: Semaphore, private val semaphore: Semaphore) : Runnable {
    override fun run() {
        try {
            returnVal.element = (target as RemoteMediaClient).isPlaying
        } finally {
            // Released in finally, so a failing read or cast still wakes the waiting caller.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
