/*
 * Computes the playback position in seconds on the handler thread, stores it in the shared ref,
 * then releases both the caller's and the shared semaphore.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref
import kotlin.math.max

class CurrentPositionPostedRunnable(
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadSemaphore: Semaphore,
    private val semaphore: Semaphore,
    private val wrapper: JSExoplayerWrapper,
) : Runnable {
    override fun run() {
        try {
            returnVal.element = (target as ExoPlayer).let { player ->
                when {
                    // Non-live owner: the position is clamped at zero, e.g. 90500 ms gives 90.5; a
                    // live owner whose current item is not live yields -1.
                    !wrapper.owner.isLive -> max(0.0, player.currentPosition.toDouble()) / 1000.0
                    (!player.isCurrentMediaItemLive) -> -1.0
                    (player.currentLiveOffset != C.TIME_UNSET) -> {
                        // Duration minus the offset beyond the target window offset, e.g. 600000 -
                        // (30000 - 10000) gives 580.0 seconds.
                        val durationLive = player.duration - (player.currentLiveOffset - wrapper.liveTargetWindowOffset)
                        max(0.0, durationLive.toDouble()) / 1000.0
                    }
                    else -> (player.currentPosition + wrapper.liveTargetWindowOffset).toDouble() / 1000.0
                }
            }
        } finally {
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
