/*
 * Routes the library's log messages to Android logcat and, when one is set, to a caller-supplied
 * Logger. Each level method prefixes the tag with "[ARDP]", writes to logcat unless suppressLogcat
 * is set, then passes the same prefixed tag and message to the external logger. That logger is
 * held only by a weak reference, so the caller must keep it strongly reachable or forwarding stops
 * once it is collected.
 */
package de.briritra.ardplayer.lib

import java.lang.ref.WeakReference

/**
 * The private constructor blocks instances, so all use goes through the companion.
 */
public abstract class Log private constructor(){
    public interface Logger {
        public fun v(tag: String, message: String)
        public fun d(tag: String, message: String)
        public fun i(tag: String, message: String)
        public fun w(tag: String, message: String)
        public fun e(tag: String, message: String, e: Throwable? = null)
    }

    public companion object {
        internal const val TAG = "[ARDP]"

        private var logger: WeakReference<Logger>? = null
        private var suppressLogcat: Boolean = false

        /**
         * Allows setting a custom [externalLogger] implementation for reporting all log messages withing the ARD Audio Player.
         * Optionally suppress logging at the logcat level (defaults to [#false])
         */
        @JvmStatic
        public fun setLogger(externalLogger: Logger?, suppressLogcat: Boolean = false) {
            // Null clears the logger while the flag is still applied, so logcat can be silenced
            // with no logger attached.
            this.logger = if (externalLogger == null) null else WeakReference(externalLogger)
            this.suppressLogcat = suppressLogcat
        }

        internal fun v(tag: String, message: String) {
            // For example, tag "Player" becomes "[ARDP]Player".
            val fullTag = "$TAG$tag"
            if(!suppressLogcat) {
                android.util.Log.v(fullTag, message)
            }
            logger?.get()?.v(fullTag, message)
        }

        internal fun d(tag: String, message: String) {
            val fullTag = "$TAG$tag"
            if(!suppressLogcat) {
                android.util.Log.d(fullTag, message)
            }
            logger?.get()?.d(fullTag, message)
        }

        internal fun i(tag: String, message: String) {
            val fullTag = "$TAG$tag"
            if(!suppressLogcat) {
                android.util.Log.i(fullTag, message)
            }
            logger?.get()?.i(fullTag, message)
        }

        internal fun w(tag: String, message: String) {
            val fullTag = "$TAG$tag"
            if(!suppressLogcat) {
                android.util.Log.w(fullTag, message)
            }
            logger?.get()?.w(fullTag, message)
        }

        @PublishedApi
        internal fun e(tag: String, message: String, e: Throwable? = null) {
            val fullTag = "$TAG$tag"
            if(!suppressLogcat) {
                android.util.Log.e(fullTag, message, e)
            }
            logger?.get()?.e(fullTag, message, e)
        }
    }
}
