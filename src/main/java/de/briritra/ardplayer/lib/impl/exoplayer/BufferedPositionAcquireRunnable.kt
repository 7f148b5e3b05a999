/*
 * Takes the semaphore on the calling thread, then hands the buffered-position read to the
 * handler's thread; the posted runnable releases both that semaphore and the source thread's one.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class BufferedPositionAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadSemaphore: Semaphore,
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(
            BufferedPositionPostedRunnable(returnVal, target, sourceThreadSemaphore, semaphore)
        )
    }
}
