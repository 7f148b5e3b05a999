/*
 * Runnable that takes a permit from the shared semaphore and then posts a LiveOffsetTask to the
 * handler; that task releases the permit and the source-thread semaphore once it is done.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class LiveOffsetPoster(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Long>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(LiveOffsetTask(returnVal, context, sourceThreadSemaphore, semaphore, wrapper))
    }
}
