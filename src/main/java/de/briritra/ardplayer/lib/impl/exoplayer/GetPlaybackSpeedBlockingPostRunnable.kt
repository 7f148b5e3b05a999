/*
 * Runs on the handler's thread and stores the player's playback speed multiplier, where 1.0 is
 * normal speed, in the result holder.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class GetPlaybackSpeedBlockingPostRunnable(private val returnVal: Ref.ObjectRef<Any?>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val semaphore: Semaphore) : Runnable {
    override fun run() {
        try {
            returnVal.element = (context as ExoPlayer).playbackParameters.speed
        } finally {
            // Both releases sit in finally, so a failed cast still unblocks the caller on
            // sourceThreadSemaphore and frees the shared permit.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
