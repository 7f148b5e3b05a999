package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler

import java.util.concurrent.Semaphore

class ClearSubtitleDispatch (
    private val semaphoreDelegate: Semaphore,
    private val handlerDelegate: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        // Acquired here and released only by ClearSubtitleWork, so the next dispatch waits for it.
        semaphoreDelegate.acquire()
        handlerDelegate.post(
            ClearSubtitleWork(semaphoreDelegate, sourceThreadBlocker, wrapper)
        )
    }
}
