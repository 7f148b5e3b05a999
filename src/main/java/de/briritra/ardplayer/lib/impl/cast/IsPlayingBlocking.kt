package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class IsPlayingBlocking(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Any>, private val target: Any?, private val sourceThreadSemaphore: Semaphore) : Runnable {
    override fun run() {
        // The posted call releases the semaphore once it has run on the handler's thread
        semaphore.acquire()
        // run returns when the call is queued, not when isPlaying has been read. Readers must wait
        // on sourceThreadSemaphore first.
        handler.post(IsPlayingBlockingPost(returnVal, target, sourceThreadSemaphore, semaphore))
    }
}
