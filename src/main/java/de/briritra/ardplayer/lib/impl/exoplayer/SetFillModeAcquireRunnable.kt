/*
 * Waits for one permit of the shared semaphore and posts a SetFillModeApplyRunnable. It passes
 * along the optional sourceThreadBlocker, which the apply step releases once the fill mode is set.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

class SetFillModeAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSExoplayerWrapper,
    private val cover: Boolean
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(
            SetFillModeApplyRunnable(
                semaphore,
                sourceThreadBlocker,
                wrapper,
                cover
            )
        )
    }
}
