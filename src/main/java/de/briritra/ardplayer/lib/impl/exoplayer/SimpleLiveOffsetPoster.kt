/*
 * Takes a permit from the semaphore and posts a SimpleLiveOffsetTask, which writes the live offset
 * into returnVal and then releases both semaphores.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class SimpleLiveOffsetPoster(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Long>, private val context: Any, private val sourceThreadSemaphore: Semaphore) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SimpleLiveOffsetTask(returnVal, context, sourceThreadSemaphore, semaphore))
    }
}
