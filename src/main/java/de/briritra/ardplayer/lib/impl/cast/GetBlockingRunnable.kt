/*
 * Takes a permit from semaphore on the running thread, then posts a RemoteMediaClientRunnable to
 * handler, which writes the client into returnVal and gives both semaphores back.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class GetBlockingRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val returnVal: Ref.ObjectRef<RemoteMediaClient?>,
    private val target: Any,
    private val sourceThreadSemaphore: Semaphore

) :
    Runnable {
    override fun run() {
        // Blocks while an earlier posted lookup still holds the permit, so no new lookup is queued
        // until that one finishes.
        semaphore.acquire()
        handler.post(
            RemoteMediaClientRunnable(
                returnVal,
                target,
                sourceThreadSemaphore,
                semaphore
            )
        )
    }
}
