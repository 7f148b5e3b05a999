/*
 * Reads the playback position in seconds for a waiting caller on the handler's thread, then
 * releases the caller's blocker and the shared semaphore.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class GetCurrentPositionWork(
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadBlocker: Semaphore,
    private val semaphore: Semaphore,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            // Gives -1.0 without a media session. For live streams the position counts from the
            // start of the seekable window, so 95000 ms at a window start of 5000 ms gives 90.0
            // seconds.
            returnVal.element = (target as RemoteMediaClient)
                .let { if(!wrapper.mediaClient.hasMediaSession()) -1.0
                else (if(wrapper.mediaClient.isLiveStream) it.approximateStreamPosition - wrapper.mediaClient.approximateLiveSeekableRangeStart
                else it.approximateStreamPosition) / 1000.0 }
        } finally {
            sourceThreadBlocker.release()
            semaphore.release()
        }
    }
}
