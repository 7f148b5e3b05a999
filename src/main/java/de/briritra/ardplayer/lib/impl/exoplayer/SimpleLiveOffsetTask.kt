/*
 * Reads the live target offset on the handler's thread, looking only at the current media item's
 * live configuration, and stores it in returnVal.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class SimpleLiveOffsetTask(private val returnVal: Ref.ObjectRef<Long>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val semaphore: Semaphore) : Runnable {
    override fun run() {
        try {
            returnVal.element = (context as ExoPlayer).let {
                // Non-live media gives 0. An unset or missing item offset becomes null, and the
                // outer elvis turns that into 0.
                if (!it.isCurrentMediaItemLive) return@let 0L

                val mediaItem = it.currentMediaItem
                val mediaItemOffset = mediaItem?.liveConfiguration?.targetOffsetMs
                    ?: C.TIME_UNSET

                mediaItemOffset.takeIf { offset ->
                    offset != C.TIME_UNSET
                }
            } ?: 0L
        } finally {
            // Both semaphores are released in finally, so an exception does not leave the waiting
            // caller blocked.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
