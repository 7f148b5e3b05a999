/*
 * Takes a permit from the semaphore and posts a SetPlaybackSpeedTask, which applies the speed and
 * releases the permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class SetPlaybackSpeedPoster(private val semaphore: Semaphore, private val handler: Handler, private val context: Any, private val speed: Float) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SetPlaybackSpeedTask(context, semaphore, speed))
    }
}
