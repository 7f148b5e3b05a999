/*
 * Completes setting a media item on the handler's thread the same way a load result does, then
 * sets skipLoadSeek and clears skipNextLoad on the wrapper.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import java.util.concurrent.Semaphore

class SetMediaItemUiTask(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val wrapper: JSCCPlayerWrapper) : Runnable {

    override fun run() {
        try {
            // dispatch loadedmetadata and canplay
            wrapper.firstFrameSent = false
            wrapper.dispatch(
                MediaElementEvents.LOADEDMETADATA
            )
            wrapper.dispatch(MediaElementEvents.CANPLAY)
            wrapper.isLoadingMediaItem = false
            wrapper.mediaClientCallback.onStatusUpdated()
            wrapper.mediaClientCallback.onProgressUpdated(wrapper.mediaClient.approximateStreamPosition, wrapper.mediaClient.streamDuration)
            // These flags are set only after the status and progress callbacks have run.
            wrapper.skipLoadSeek = true
            wrapper.skipNextLoad = false
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }

}
