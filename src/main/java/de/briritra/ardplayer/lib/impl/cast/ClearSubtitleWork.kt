package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaTrack

import java.util.concurrent.Semaphore

class ClearSubtitleWork (
    private val semaphoreDelegate: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            wrapper.replaceActiveMediaTrack(MediaTrack.TYPE_TEXT, null)
        } finally {
            // Both permits are released even on failure, so neither dispatcher nor caller stays
            // blocked.
            semaphoreDelegate.release()
            sourceThreadBlocker?.release()
        }
    }
}
