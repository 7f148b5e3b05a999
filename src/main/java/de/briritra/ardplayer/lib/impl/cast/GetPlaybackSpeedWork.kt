/*
 * Reads the receiver's playback rate from the media status of the RemoteMediaClient passed as
 * target, on the handler's thread, giving -1.0 when no status is available. It then releases the
 * caller's blocker and the shared semaphore.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class GetPlaybackSpeedWork(
    private val returnVal: Ref.ObjectRef<Float>,
    private val target: Any,
    private val sourceThreadBlocker: Semaphore,
    private val semaphore: Semaphore
) : Runnable {
    override fun run() {
        try {
            returnVal.element = (target as RemoteMediaClient).mediaStatus?.playbackRate?.toFloat() ?: -1.0f
        } finally {
            sourceThreadBlocker.release()
            semaphore.release()
        }
    }
}
