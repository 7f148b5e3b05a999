/*
 * Acquires the shared semaphore and posts a GetCurrentPositionWork that writes the position into
 * returnVal on the handler's thread. The caller waits on sourceThreadBlocker before reading it.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class GetCurrentPositionDispatch (
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadBlocker: Semaphore,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(
            GetCurrentPositionWork(returnVal, target, sourceThreadBlocker, semaphore, wrapper)
        )
    }
}
