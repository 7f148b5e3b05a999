/*
 * Handles the cast media channel's reply to a load request. Once the wrapper is destroyed, it only
 * logs. Off the UI thread, it defers through OnResultUiPoster. On the UI thread, it fires the
 * loaded-metadata and can-play events, clears the loading flag, and pushes a status and progress
 * update through the wrapper's client callback.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper

internal class MediaItemResultCallback(private val wrapper: JSCCPlayerWrapper) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        if (wrapper.destroyed) {
            // A destroyed wrapper gets no events, and the current stack trace is logged to show
            // where the late result came from.
            Log.v("[Threading]", "run: destroyed ${Exception().stackTrace.joinToString(", ")}")
        } else {
            val semaphore = wrapper.runSemaphore
            val handler = wrapper.handler
            // Off the UI thread nothing below runs here; OnResultUiPoster receives the
            // semaphore and handler instead.
            if (Thread.currentThread() != wrapper.uiThread) {
                // Hand the work over to the UI thread via the shared pool
                ThreadSafeMediaElementWrapper.pool.execute(OnResultUiPoster(semaphore, handler, null, wrapper))
            } else {
                // LOADEDMETADATA goes out before CANPLAY, and both go out before
                // isLoadingMediaItem is cleared.
                wrapper.dispatch(MediaElementEvents.LOADEDMETADATA)
                wrapper.dispatch(MediaElementEvents.CANPLAY)
                wrapper.isLoadingMediaItem = false
                wrapper.mediaClientCallback.onStatusUpdated()
                // Position and duration are read from the client right now, so the first progress
                // report follows the load directly.
                wrapper.mediaClientCallback.onProgressUpdated(
                    wrapper.mediaClient.approximateStreamPosition,
                    wrapper.mediaClient.streamDuration
                )
            }
        }
    }
}
