/*
 * Takes the shared permit, then posts PausePostRunnable to the handler, which releases it when
 * finished.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class PauseRunnable(private val semaphore: Semaphore, private val handler: Handler, private val context: Any, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(PausePostRunnable(context, semaphore, wrapper))
    }
}
