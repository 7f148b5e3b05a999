/*
 * On the handler's thread, writes ExoPlayer.isPlaying into the result holder, then releases the
 * caller's semaphore and the shared permit, even when the cast or the read throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

internal class IsPlayingBlockingPostRunnable(private val returnVal: Ref.ObjectRef<Any?>, private val context: Any, private val sourceThreadSemaphore: Semaphore, private val semaphore: Semaphore) : Runnable {
    override fun run() {
        try {
            returnVal.element = (context as ExoPlayer).isPlaying
        } finally {
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
