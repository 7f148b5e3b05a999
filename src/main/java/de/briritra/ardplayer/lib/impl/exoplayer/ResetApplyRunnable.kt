/*
 * Clears the wrapper's media, subtitle, image and audio state on the handler thread. When a
 * listener is registered and a player exists, it stops the player, empties its playlist and swaps
 * in a fresh listener. The finally block then returns what ResetAcquireRunnable took.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import java.util.concurrent.Semaphore

class ResetApplyRunnable(
    private val semaphore: Semaphore,
    private var locked: Int,
    private val atomicLock: Semaphore,
    private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        try {
            wrapper.currentMedia = null
            wrapper.subtitles.clear()
            wrapper.images.clear()
            wrapper.currentSubtitle = ""
            wrapper.currentAudio = TrackSelection()
            wrapper.isStopped = false

            val listener = wrapper.inlineListener
            if (listener != null) {
                wrapper.exoPlayer?.let {
                    it.removeListener(listener)
                    it.stop()
                    it.clearMediaItems()
                    val newListener = wrapper.createListener(it)
                    it.addListener(newListener)
                    wrapper.inlineListener = newListener
                }
            }
        } finally {
            // Releases exactly the count that was acquired, even if the reset throws, so later
            // actions waiting on the semaphore are not blocked forever.
            semaphore.release(locked)
            atomicLock.release()
        }


    }

}
