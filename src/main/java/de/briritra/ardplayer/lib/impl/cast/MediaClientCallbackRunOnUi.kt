package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

/**
 * Runs off the handler's thread. acquire blocks until any earlier queued call has released
 * semaphore, then registration is posted.
 */
internal class MediaClientCallbackRunOnUi(private val semaphore: Semaphore, private val handler: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper, private val callback: MediaClientCallback) : Runnable {
    override fun run() {
        // The posted call releases the semaphore once it has run on the handler's thread
        semaphore.acquire()
        handler.post(MediaClientCallbackRunOnUiRegister(semaphore, sourceThreadBlocker, player, callback))
    }
}
