/*
 * Waits for the shared permit, then posts a GetDurationBlockingPostRunnable to the handler, which
 * reads the duration and releases this permit and the caller's sourceThreadSemaphore.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class GetDurationBlockingRunnable(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Any?>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(GetDurationBlockingPostRunnable(returnVal, context, sourceThreadSemaphore, semaphore, wrapper))
    }
}
