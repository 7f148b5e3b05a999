package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class IsPlayingBlocking(private val semaphoreDelegate: Semaphore, private val handlerDelegate: Handler, private val returnVal: Ref.ObjectRef<Any>, private val thisGetBlocking: Any?, private val sourceThreadSemaphore: Semaphore) : Runnable {
    override fun run() {
        // The posted call releases the delegate semaphore once it has run on the handler's thread
        semaphoreDelegate.acquire()
        // run returns when the call is queued, not when isPlaying has been read. Readers must wait
        // on sourceThreadSemaphore first.
        handlerDelegate.post(IsPlayingBlockingPost(returnVal, thisGetBlocking, sourceThreadSemaphore, semaphoreDelegate))
    }
}
