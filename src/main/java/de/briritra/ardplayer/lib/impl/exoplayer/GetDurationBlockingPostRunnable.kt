/*
 * Runs on the handler's thread, reads the ExoPlayer duration in seconds into the shared result
 * holder, and then releases both semaphores.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class GetDurationBlockingPostRunnable(private val returnVal: Ref.ObjectRef<Any?>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val semaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            // Example: a live item with duration 600000 ms and liveTargetWindowOffset 30000 gives
            // 570.0, and the same item when not live gives 600.0.
            val player = context as ExoPlayer
            // Duration in seconds; -1.0 if unknown, live streams exclude the target offset
            returnVal.element = if (player.duration == C.TIME_UNSET) -1.0
                    else (if (player.isCurrentMediaItemLive) player.duration - wrapper.liveTargetWindowOffset else player.duration) / 1000.0
        } finally {
            // Released in finally, so a failed cast or read still wakes the waiting caller, and
            // returnVal keeps its earlier value.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
