package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

internal class SeekToRunOnUi(private val semaphoreDelegate: Semaphore, private val handlerDelegate: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper, private val secs: Double) : Runnable {
    override fun run() {
        // The posted call releases the delegate semaphore once it has run on the handler's thread
        semaphoreDelegate.acquire()
        // secs is passed on unchanged. The millisecond conversion and the live offset happen on
        // the handler's thread.
        handlerDelegate.post(SeekToRunOnUiCall(semaphoreDelegate, sourceThreadBlocker, player, secs))
    }
}
