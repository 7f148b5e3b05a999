/*
 * On the handler's thread, replaces the active text track with null through the wrapper, then
 * frees the shared semaphore and any waiting caller even if that replacement throws.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaTrack

import java.util.concurrent.Semaphore

class ClearSubtitleWork (
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            wrapper.replaceActiveMediaTrack(MediaTrack.TYPE_TEXT, null)
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }
}
