/*
 * Takes a permit on the calling thread, then posts SetCastVolumeRunnable to handler, which
 * releases it after setting the volume.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class SetMediaVolumeRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val context: Any,
    private val vol: Float,
    private val wrapper: JSCCPlayerWrapper
) :
    Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SetCastVolumeRunnable(context, semaphore, vol, wrapper))
    }
}
