/*
 * Warms up WebView during app startup through androidx.startup by fetching its default user agent
 * on a background coroutine after a one-second pause, logging the elapsed time or any failure.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.webkit.WebSettings
import androidx.startup.Initializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebViewInitializer : Initializer<Unit> {
    companion object {
        const val TAG: String = "[WebViewInitializer]"
    }

    /**
     * Warms up the WebView in the background by looking up the default user agent.
     */
    override fun create(context: Context) {
        // The scope is never cancelled, so create returns immediately and the task keeps running
        // on its own.
        CoroutineScope(Dispatchers.IO).launch {
            Log.i(TAG, "started warmup task")

            // wait a bit
            delay(1000)
            // Catching Throwable stops a failing lookup from crashing the app.
            try {
                val t0 = System.currentTimeMillis()
                val ua = WebSettings.getDefaultUserAgent(context.applicationContext)
                val t1 = System.currentTimeMillis()
                Log.i(TAG, "warmup done in ${t1 - t0} ms - UA: $ua")
            } catch (t: Throwable) {
                Log.e(TAG, "warmup failed", t)
            }
        }
    }

    /**
     * An empty list means no other initializer must run first.
     */
    override fun dependencies() = arrayListOf<Class<out Initializer<*>>>()
}
