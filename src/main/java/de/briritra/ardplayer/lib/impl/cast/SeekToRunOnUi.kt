package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

internal class SeekToRunOnUi(private val semaphore: Semaphore, private val handler: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper, private val secs: Double) : Runnable {
    override fun run() {
        // The posted call releases the semaphore once it has run on the handler's thread
        semaphore.acquire()
        // secs is passed on unchanged. The millisecond conversion and the live offset happen on
        // the handler's thread.
        handler.post(SeekToRunOnUiCall(semaphore, sourceThreadBlocker, player, secs))
    }
}
