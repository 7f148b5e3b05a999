/*
 * Takes the shared permit, then posts IsPlayingBlockingPostRunnable, which fills returnVal and
 * releases both this permit and sourceThreadSemaphore once the value is read.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class IsPlayingBlockingRunnable(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Any?>, private val context: Any, private val sourceThreadSemaphore: Semaphore) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(IsPlayingBlockingPostRunnable(returnVal, context, sourceThreadSemaphore, semaphore))
    }
}
