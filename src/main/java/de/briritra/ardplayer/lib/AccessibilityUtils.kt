/*
 * Tracks whether accessibility is on with at least one whitelisted service enabled, and tells
 * registered callbacks whenever that combined flag flips. observeAccessibilityState adds a weakly
 * held callback, fetches the AccessibilityManager from the application context on first use, and
 * installs a single system listener that reruns checkState. On API 33+ that listener watches
 * service changes; on older versions it watches the on/off state. checkState reads the
 * enabled-services secure setting, matches each entry against the whitelist and writes
 * whitelistedServiceActive, whose setter fans the change out. Once no live callbacks remain,
 * cleanupIfNeeded unregisters the listener and drops the manager and context, so the next
 * registration starts from scratch.
 */
package de.briritra.ardplayer.lib

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

object AccessibilityUtils {
    fun interface AccessibilityStateCallback {
        fun accessibilityStateChanged(isActive: Boolean)
    }
    /**
     * Each entry is a getter that returns its callback, or null once the callback has been
     * collected; dead entries are filtered out on every update, registration and check.
     */
    private var callbackList = listOf<() -> AccessibilityStateCallback?>()
    private var accessibilityManager: AccessibilityManager? = null
    private var accessibilityStateListener : AccessibilityManager.AccessibilityStateChangeListener? = null

    @RequiresApi(33)
    private var accessibilityServiceListener: AccessibilityManager.AccessibilityServicesStateChangeListener? = null

    var whitelistedServiceActive : Boolean = false
        /**
         * Callbacks fire only on a real change, so repeated checks with the same result notify
         * nobody.
         */
        private set(value) {
            if (value != field) {
                Log.v(TAG, "update state, active: $value")
                field = value
                callbackList = callbackList.filter { it() != null }
                callbackList.forEach { it()?.accessibilityStateChanged(value) }
            }
        }

    private var applicationContext: Context? = null

    fun observeAccessibilityState(withContext: Context, callback: AccessibilityStateCallback) {
        // Reading safeCallback gives the callback while it is still reachable and null afterwards,
        // so callbackList holds these reads, not the callbacks themselves.
        val safeCallback by weakReference(callback)
        // Registering the same callback twice adds two entries, so it is notified twice until
        // removed twice.
        callbackList = callbackList.filter { it() != null } + { safeCallback }

        // A manager that already exists means the flag is current, so the new callback gets it at
        // once. On the first registration, checkState notifies only if the computed value differs
        // from the stored one; a result of false leaves the callback uncalled.
        if (accessibilityManager != null) {
            callback.accessibilityStateChanged(whitelistedServiceActive)
        } else {
            applicationContext = withContext.applicationContext
            accessibilityManager =
                ContextCompat.getSystemService(
                    applicationContext!!,
                    AccessibilityManager::class.java
                )
            checkState()
        }

        if (Build.VERSION.SDK_INT >= 33) {
            // The null checks keep the listener to one registration for each manager lifetime.
            if (accessibilityServiceListener == null) {
                val listener = AccessibilityManager.AccessibilityServicesStateChangeListener { checkState() }
                accessibilityManager?.addAccessibilityServicesStateChangeListener(listener)
                accessibilityServiceListener = listener
            }
        } else {
            if (accessibilityStateListener == null) {
                val listener = AccessibilityManager.AccessibilityStateChangeListener { checkState() }
                accessibilityManager?.addAccessibilityStateChangeListener(listener)
                accessibilityStateListener = listener
            }
        }
    }

    fun removeObserver(callback: AccessibilityStateCallback) {
        // Only the first entry whose callback equals the argument is removed.
        callbackList = callbackList.minus(callbackList.filter { it() == callback }.take(1))
        cleanupIfNeeded()
    }

    private fun cleanupIfNeeded() {
        callbackList = callbackList.filter { it() != null }
        if (callbackList.isEmpty()) {
            Log.v(TAG, "no observers left - cleanup")
            accessibilityStateListener?.let { accessibilityManager?.removeAccessibilityStateChangeListener(it) }
            if (Build.VERSION.SDK_INT >= 33) {
                accessibilityServiceListener?.let { accessibilityManager?.removeAccessibilityServicesStateChangeListener(it) }
            }
            // Nulling the manager sends the next observeAccessibilityState call down the first-use
            // branch again.
            accessibilityManager = null
            accessibilityServiceListener = null
            accessibilityStateListener = null
            applicationContext = null
        }
    }

    // active when accessibility is enabled and one of the enabled services is whitelisted
    private fun checkState() {
        Log.v(TAG, "checkState")
        accessibilityManager?.let {
            // The setting is a colon-separated list of flattened component names, so two enabled
            // services give two entries and one whitelisted match makes the result true. A
            // disabled manager short-circuits to false, and a missing setting or context yields
            // false through the elvis.
            whitelistedServiceActive = it.isEnabled &&
                applicationContext?.let { context ->
                        Settings.Secure.getString(
                            context.contentResolver,
                            ENABLED_ACCESSIBILITY_SERVICES
                        )
                    }
                    ?.splitToSequence(':')
                    ?.any { enabledService ->
                        AccessibilityServiceWhitelist.any { it == ComponentName.unflattenFromString(enabledService) }.also {
                            if (it) {
                                Log.v(TAG, "found active Service: $enabledService")
                            } }
                        } ?: false
        }
        // Pruning after each system-triggered check releases the listener once all callbacks have
        // been collected.
        cleanupIfNeeded()
    }

    // accessibility services whose activity is reported to the observers
    private val AccessibilityServiceWhitelist = listOfNotNull(
        ComponentName.unflattenFromString("com.google.android.marvin.talkback/.TalkBackService"),
    ).toMutableList()

    /**
     * Returns the backing mutable list itself, typed as read-only.
     */
    val accessibilityServiceWhitelist : List<ComponentName>
        get() = AccessibilityServiceWhitelist

    private const val ENABLED_ACCESSIBILITY_SERVICES = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    const val TAG = "A11Y"
}
