/*
 * On the handler's thread, seeks the remote client to secs converted to truncated milliseconds,
 * then releases both semaphores even if the seek throws.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaSeekOptions
import java.util.concurrent.Semaphore

internal class SeekToRunOnUiCall(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper, private val secs: Double) : Runnable {
    override fun run() {
        try {
            val playPos =
                if (player.mediaClient.isLiveStream) {
                    player.mediaClient.approximateLiveSeekableRangeStart + (secs * 1000).toLong()
                } else {
                    (secs * 1000).toLong()
                }
            player.mediaClient.seek(MediaSeekOptions.Builder().setPosition(playPos).build())
        } finally {
            semaphore.release()
            if (sourceThreadBlocker != null) sourceThreadBlocker.release()
        }
    }
}
