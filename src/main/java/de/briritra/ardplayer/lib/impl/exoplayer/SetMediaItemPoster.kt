/*
 * Runnable that takes a permit from the semaphore and posts a SetMediaItemTask carrying the uri,
 * mime type, start time, live flag and title; the task releases the permit when it finishes.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

internal class SetMediaItemPoster(private val semaphore: Semaphore, private val handler: Handler, private val context: Any, private val uri: String, private val mimetype: String, private val wrapper: JSExoplayerWrapper, private val startTime: Double, private val isLive: Boolean, private val title: String) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SetMediaItemTask(context, semaphore, uri, mimetype, wrapper, startTime, isLive, title))
    }
}
