package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler

import java.util.concurrent.Semaphore

class DestroyImplDispatch(
    private val semaphoreDelegate: Semaphore,
    private val handlerDelegate: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        // Acquired here and released only by DestroyImplWork, so the next dispatch waits for it.
        semaphoreDelegate.acquire()
        handlerDelegate.post(
            DestroyImplWork(semaphoreDelegate, sourceThreadBlocker, wrapper)
        )
    }
}
