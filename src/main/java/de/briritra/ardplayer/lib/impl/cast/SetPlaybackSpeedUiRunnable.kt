/*
 * Takes a permit from semaphore on the current thread and posts SetPlaybackSpeedRunnable to
 * handler, which returns the permit and releases sourceThreadBlocker once the rate is set.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class SetPlaybackSpeedUiRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper,
    private val speed: Float
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SetPlaybackSpeedRunnable(semaphore, sourceThreadBlocker, wrapper, speed))
    }
}
