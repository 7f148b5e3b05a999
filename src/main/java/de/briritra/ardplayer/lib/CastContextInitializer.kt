/*
 * Warms up the shared Cast framework context at app startup through androidx.startup, which calls
 * create with a context. It does nothing when context.isTV holds or when the manifest metadata
 * names no options provider class. Otherwise it fetches the shared instance, and if that plain
 * lookup throws, it retries with an explicit main-thread executor. Every failure, including one
 * from the retry, is caught and logged so startup continues.
 */
package de.briritra.ardplayer.lib

import android.content.Context
import android.os.Build
import androidx.core.os.ExecutorCompat
import androidx.core.os.HandlerCompat
import androidx.startup.Initializer
import com.google.android.gms.cast.framework.CastContext

class CastContextInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        initCastContext(context)
    }

    /**
     * This is used to initialize [CastContext].
     */
    private fun initCastContext(context: Context) {
        if (context.isTV) {
            Log.i(TAG, "skipped on TV")
            return
        }

        try {
            val safeApplicationContext = context.applicationContext
            val classname = context.applicationInfoWithMetadata.metaData.getString(
                "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
            )

            // A null or blank provider class name skips the Cast lookup entirely, so no
            // CastContext is created.
            if (!classname.isNullOrBlank()) {
                Log.i(TAG, "warming up with CastOptionsProvider: $classname")
                val castContext = try {
                    CastContext.getSharedInstance(safeApplicationContext)
                } catch (_: Throwable) {
                    // alternative creation to the one in CastContext.getSharedInstance
                    CastContext.getSharedInstance(
                        safeApplicationContext,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // From API 28 the context exposes a main executor; older versions wrap
                            // an async main-looper handler as an executor instead.
                            safeApplicationContext.mainExecutor
                        } else {
                            HandlerCompat.createAsync(safeApplicationContext.mainLooper).let(
                                ExecutorCompat::create
                            )
                        }
                    )
                }
                Log.i(TAG, "context creation successful: $castContext")
            } else {
                Log.i(TAG, "no cast options provider found - skip init")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "init failed", e)
        }
    }

    /**
     * An empty list means no other initializer has to run first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = mutableListOf()

    companion object {
        const val TAG = "[CastContextInitializer]"
    }
}
