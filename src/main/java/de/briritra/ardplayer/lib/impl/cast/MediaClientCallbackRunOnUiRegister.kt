/*
 * On the handler's thread, attaches the callback to the player's remote media client for status
 * updates and progress every 500 ms, then releases both semaphores even if registration throws.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.Semaphore

internal class MediaClientCallbackRunOnUiRegister(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper, private val callback: MediaClientCallback) : Runnable {
    override fun run() {
        try {
            player.mediaClient.registerCallback(callback)
            player.mediaClient.addProgressListener(callback, 500L)
        } finally {
            semaphore.release()
            if (sourceThreadBlocker != null) sourceThreadBlocker.release()
        }
    }
}
