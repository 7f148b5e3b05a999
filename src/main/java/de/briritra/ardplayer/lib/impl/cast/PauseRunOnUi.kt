package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

internal class PauseRunOnUi(private val semaphoreDelegate: Semaphore, private val handlerDelegate: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper) : Runnable {
    override fun run() {
        // The posted call releases the delegate semaphore once it has run on the handler's thread
        semaphoreDelegate.acquire()
        // Returns as soon as the pause is queued. A caller waits on sourceThreadBlocker, if one is
        // given.
        handlerDelegate.post(PauseRunOnUiCall(semaphoreDelegate, sourceThreadBlocker, player))
    }
}
