/*
 * Finishes a media load on the handler's thread: it fires loadedmetadata then canplay to the
 * wrapper, clears the loading flag, and pushes a status update and a progress update built from
 * the client's position and duration.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import java.util.concurrent.Semaphore

class OnResultUiTask(private val semaphore: Semaphore,
                     private val sourceThreadBlocker: Semaphore?,
                     private val wrapper: JSCCPlayerWrapper) : Runnable {

    override fun run() {
        try {
            wrapper.dispatch(MediaElementEvents.LOADEDMETADATA)
            wrapper.dispatch(MediaElementEvents.CANPLAY)
            wrapper.isLoadingMediaItem = false
            wrapper.mediaClientCallback.onStatusUpdated()
            wrapper.mediaClientCallback.onProgressUpdated(wrapper.mediaClient.approximateStreamPosition, wrapper.mediaClient.streamDuration)
        } finally {
            // Released even when a dispatch throws.
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }

}
