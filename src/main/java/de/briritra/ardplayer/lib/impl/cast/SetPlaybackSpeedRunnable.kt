/*
 * Applies a playback speed on the handler's thread by storing it on the wrapper and sending it to
 * the remote media client, then frees the posting semaphore and an optional caller blocker.
 */
package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

class SetPlaybackSpeedRunnable(
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper,
    private val speed: Float
) : Runnable {
    override fun run() {
        try {
            // Set the actual playback rate on the remote media client,
            // clamped to 0.5..2.0
            wrapper.playbackSpeed = speed.coerceIn(0.5f, 2.0f)
            wrapper.mediaClient.setPlaybackRate(speed.toDouble().coerceIn(0.5, 2.0))
        } finally {
            semaphore.release()
            // When sourceThreadBlocker is null, only the posting semaphore is freed.
            sourceThreadBlocker?.release()
        }
    }
}
