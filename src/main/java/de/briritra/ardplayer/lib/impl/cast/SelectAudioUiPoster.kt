/*
 * Takes a semaphore permit, blocking until one is free, then posts a SelectAudioUiTask for the
 * requested language and track id to the handler.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class SelectAudioUiPoster(private val semaphore: Semaphore, private val handler: Handler, private val sourceThreadBlocker: Semaphore?, private val wrapper: JSCCPlayerWrapper, private val language: String, private val longId: Long) : Runnable {

    override fun run() {
        semaphore.acquire()
        handler.post(SelectAudioUiTask(semaphore, sourceThreadBlocker, wrapper, language, longId))
    }
}
