/*
 * Takes the shared permit, then posts OnStartPostRunnable, which creates the player and releases
 * the permit and, if given, sourceThreadBlocker.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class OnStartRunnable(private val semaphore: Semaphore, private val handler: Handler, private val sourceThreadBlocker: Semaphore?, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        this.semaphore.acquire()
        handler.post(OnStartPostRunnable(semaphore, sourceThreadBlocker, wrapper))
    }
}
