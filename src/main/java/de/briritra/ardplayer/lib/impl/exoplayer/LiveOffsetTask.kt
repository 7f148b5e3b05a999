/*
 * Works out the live target offset in milliseconds on the handler's thread, writes it into the
 * shared ref and then releases both semaphores, so a waiting caller can read the result.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class LiveOffsetTask(private val returnVal: Ref.ObjectRef<Long>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val semaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            returnVal.element = (context as ExoPlayer).let {
                // Non-live media gives 0 without looking up any offset.
                if (!it.isCurrentMediaItemLive) return@let 0L

                val mediaItem = it.currentMediaItem
                val mediaItemOffset = mediaItem?.liveConfiguration?.targetOffsetMs
                    ?: C.TIME_UNSET

                mediaItemOffset.takeIf { offset ->
                    offset != C.TIME_UNSET
                } ?: run {
                    val idx = it.currentMediaItemIndex
                    if (idx >= 0 && it.currentTimeline.windowCount > 0) {
                        it.currentTimeline
                            .getWindow(idx, wrapper.liveTargetOffsetTimelineWindow)
                            .liveConfiguration
                            ?.targetOffsetMs
                            ?.takeIf { offset ->
                                offset != C.TIME_UNSET
                            }
                    } else {
                        null
                    }
                } ?: 0L
            }
        } finally {
            // The releases sit in finally so that waiters wake even when the cast or a player call
            // throws; returnVal then keeps whatever value it held before.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
