/*
 * Takes the shared semaphore on the calling thread, then posts a CurrentPositionPostedRunnable to
 * the handler's thread, handing it the result holder, the player context, both semaphores and the
 * wrapper.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class GetCurrentPositionBlockingRunnable(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Double>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        // acquire blocks until an earlier task has released its permit.
        semaphore.acquire()
        handler.post(CurrentPositionPostedRunnable(returnVal, context, sourceThreadSemaphore, semaphore, wrapper))
    }
}
