package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

/**
 * Runs off the handler's thread. acquire blocks until any earlier queued call has released
 * semaphoreDelegate, then registration is posted.
 */
internal class MediaClientCallbackRunOnUi(private val semaphoreDelegate: Semaphore, private val handlerDelegate: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper, private val callback: MediaClientCallback) : Runnable {
    override fun run() {
        // The posted call releases the delegate semaphore once it has run on the handler's thread
        semaphoreDelegate.acquire()
        handlerDelegate.post(MediaClientCallbackRunOnUiRegister(semaphoreDelegate, sourceThreadBlocker, player, callback))
    }
}
