/*
 * Takes a permit from the semaphore and posts an UpdateSurfaceViewTask, which syncs the player's
 * surface and releases the permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class UpdateSurfaceViewPoster(private val semaphore: Semaphore, private val handler: Handler, private val context: Any, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(UpdateSurfaceViewTask(context, semaphore, wrapper))
    }
}
