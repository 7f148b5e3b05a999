package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

internal class PlayRunOnUi(private val semaphore: Semaphore, private val handler: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper) : Runnable {
    override fun run() {
        // The posted call releases the semaphore once it has run on the handler's thread
        semaphore.acquire()
        // play() runs later on the handler's thread. This run only queues it after taking the
        // semaphore.
        handler.post(PlayRunOnUiCall(semaphore, sourceThreadBlocker, player))
    }
}
