/*
 * Converts a seek target in seconds to milliseconds and applies it on the handler thread,
 * releasing the permit afterwards; while the wrapper is stopped, only non-live positions are
 * stored in stoppedAt.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore
import kotlin.math.max

class SeekToApplyRunnable(
    private val context: Any,
    private val semaphore: Semaphore,
    private val wrapper: JSExoplayerWrapper,
    private val secs: Double
) : Runnable {
    override fun run() {
        try {
            val player = context as ExoPlayer

            if (!wrapper.isStopped) {
                if (player.isCurrentMediaItemLive) {
                    if (player.currentLiveOffset==C.TIME_UNSET) {
                        player.seekTo((secs*1000).toLong()-wrapper.liveTargetWindowOffset)
                    } else {

                        // Example: duration 60000, live offset 20000 and liveTargetWindowOffset
                        // 5000 give a window position of 45000; with currentPosition 50000 and
                        // secs 10, the seek goes to 10000 + 5000 = 15000, never below 0.
                        val currentWindowPos = player.duration-(player.currentLiveOffset-wrapper.liveTargetWindowOffset)
                        player.seekTo(max(0L,((secs*1000).toLong() + (player.currentPosition-currentWindowPos))))
                    }
                } else {
                    player.seekTo((secs * 1000).toLong())
                }
            } else {
                if (!player.isCurrentMediaItemLive) {
                    wrapper.stoppedAt = (secs * 1000).toLong()
                }
            }
        } finally {
            semaphore.release()
        }
    }
}
