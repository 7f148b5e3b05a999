/*
 * Computes the stream duration in seconds on the handler's thread and stores it in returnVal. It
 * then releases the caller's blocker and the shared semaphore. Without a media session the result
 * is -1.0.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class GetDurationWork (
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadBlocker: Semaphore,
    private val semaphore: Semaphore,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            returnVal.element = (
                    (target as RemoteMediaClient).let {
                        if(wrapper.mediaClient.hasMediaSession()){
                            val value: Long
                            if(wrapper.mediaClient.isLiveStream) {
                                // A live stream's duration is the width of its seekable window, so
                                // an end of 3600000 ms minus a start of 1800000 ms gives 1800000
                                // ms.
                                var liveValue = wrapper.mediaClient.approximateLiveSeekableRangeEnd - wrapper.mediaClient.approximateLiveSeekableRangeStart

                                // keep the last known live window when the receiver briefly reports none
                                if(liveValue == 0L && wrapper.liveDurationCache != 0L)
                                    // A zero width reuses wrapper.liveDurationCache when that
                                    // holds a value; a non-zero width refreshes the cache, which
                                    // keeps the last non-zero width seen here.
                                    liveValue = wrapper.liveDurationCache
                                else if(liveValue != 0L)
                                    wrapper.liveDurationCache = liveValue

                                value = liveValue
                            }
                            else
                                value = it.streamDuration

                            // Milliseconds become seconds, so 1800000 becomes 1800.0.
                            value / 1000.0
                        }
                        else
                            -1.0
                    } )
        } finally {
            sourceThreadBlocker.release()
            semaphore.release()
        }
    }
}
