package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class StopUiRunnable(
    private val semaphoreDelegate: Semaphore,
    private val handlerDelegate: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        // The permit taken here is released by StopRunnable once the handler has run it.
        semaphoreDelegate.acquire()
        handlerDelegate.post(StopRunnable(semaphoreDelegate, sourceThreadBlocker, wrapper))
    }
}
