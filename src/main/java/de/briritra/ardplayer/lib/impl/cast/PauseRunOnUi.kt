package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

internal class PauseRunOnUi(private val semaphore: Semaphore, private val handler: Handler, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper) : Runnable {
    override fun run() {
        // The posted call releases the semaphore once it has run on the handler's thread
        semaphore.acquire()
        // Returns as soon as the pause is queued. A caller waits on sourceThreadBlocker, if one is
        // given.
        handler.post(PauseRunOnUiCall(semaphore, sourceThreadBlocker, player))
    }
}
