/*
 * Waits for one permit of the shared semaphore, then posts a SelectAudioApplyRunnable that applies
 * the language and track id and releases the permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

class SelectAudioAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val context: Any,
    private val language: String?,
    private val trackId: String?,
    private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SelectAudioApplyRunnable(context, semaphore, language, trackId, wrapper))
    }
}
