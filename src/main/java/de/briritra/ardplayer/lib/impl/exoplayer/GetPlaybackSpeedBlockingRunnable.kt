/*
 * Takes the shared semaphore, then posts GetPlaybackSpeedBlockingPostRunnable to the handler; the
 * permit stays held until that task has read the speed and released it.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class GetPlaybackSpeedBlockingRunnable(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Any?>, private val context: Any, private val sourceThreadSemaphore: Semaphore) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(GetPlaybackSpeedBlockingPostRunnable(returnVal, context, sourceThreadSemaphore, semaphore))
    }
}
