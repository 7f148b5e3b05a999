/*
 * Takes the shared permit, then posts PlayPostRunnable to the handler, which releases it in
 * finally.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class PlayRunnable(private val semaphore: Semaphore, private val handler: Handler, private val context: Any, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(PlayPostRunnable(context, semaphore, wrapper))
    }
}
