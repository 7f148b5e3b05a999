/*
 * Takes a permit from the semaphore and posts a StopTask, which stops the player and releases the
 * permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class StopPoster(private val semaphore: Semaphore, private val handler: Handler, private val context: Any, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(StopTask(context, semaphore, wrapper))
    }
}
