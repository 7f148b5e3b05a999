/*
 * Takes the shared permit and posts LoadPostRunnable, which releases it; no caller semaphore is
 * passed, so nothing here waits for prepare to finish.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class LoadRunnable(private val semaphore: Semaphore, private val handler: Handler, private val context: Any) : Runnable {
    override fun run() {
        this.semaphore.acquire()
        this.handler.post(LoadPostRunnable(context, semaphore))
    }
}
