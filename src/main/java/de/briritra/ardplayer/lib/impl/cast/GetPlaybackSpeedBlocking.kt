package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

/**
 * Runs off the handler's thread. Acquiring first makes a second blocking call wait until the
 * earlier posted call has released the semaphore.
 */
internal class GetPlaybackSpeedBlocking(private val semaphore: Semaphore, private val handler: Handler, private val returnVal: Ref.ObjectRef<Float>, private val target: Any, private val sourceThreadSemaphore: Semaphore) : Runnable {
    override fun run() {
        // The posted call releases the semaphore once it has run on the handler's thread
        semaphore.acquire()
        // run returns once the call is queued. returnVal is written later, on the handler's
        // thread.
        handler.post(GetPlaybackSpeedWork(returnVal, target, sourceThreadSemaphore, semaphore))
    }
}
