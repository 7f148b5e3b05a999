/*
 * Runs the player as an Android service that creates one ExoArdPlayer on the first bind, reuses it
 * on later binds and hands it out inside VideoServiceBinder. While bound, the service also starts
 * itself with startService, so the player can keep running in the foreground after clients unbind.
 * The isBound, isStarted and isForeground flags decide teardown: once the service is neither bound
 * nor in the foreground, stopIfUnbound destroys the cast router and the player and stops the
 * service. The player receives this service as foregroundService, and accessibility changes force
 * its controls to stay visible.
 */
package de.briritra.ardplayer.lib

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.appcompat.view.ContextThemeWrapper

import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class ArdPlayerService : Service(), AccessibilityUtils.AccessibilityStateCallback {

    companion object {
        private const val TAG = "[ArdPlayerService]"
        /**
         * Both extras are read on every onBind; a missing fullscreen extra counts as true, and a
         * missing chromecast extra counts as false.
         */
        const val EXTRA_ALLOW_FULLSCREEN = "ardplayer_allow_fullscreen"
        const val EXTRA_USE_CHROMECAST = "ardplayer_use_chromecast"
    }

    class VideoServiceBinder(val playerInstance: ExoArdPlayer) : Binder()

    private val serviceJob = Job()
    /**
     * This main-thread scope is passed to the cast router manager; cancelling it in onDestroy also
     * cancels serviceJob.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    private var mediaRouterManager: CastMenuMediaRouterManager? = null
    private var isStarted = false
    internal fun isActive() = isBound || isStarted
    private var isBound = false
    private var isForeground = false
    /**
     * Kept so that a player created in a later onBind starts with the current accessibility state.
     */
    private var isAccessible = false
    private var player: ExoArdPlayer? = null

    private fun setAccessible(value: Boolean) {
        player?.setForceControlsVisible(value)
        isAccessible = value
    }

    /**
     * With the default arguments, only the explicit start happens and isForeground stays false. A
     * notification is posted only when the id is 0 or higher and a notification is given. On
     * Android Q and later, the foreground type is declared as media playback.
     */
    internal fun startForegroundPlayback(notificationId: Int = -1, notification: Notification? = null) {
        // Start as a foreground service
        Log.v(TAG, "startForeground")
        explicitStartIfBound()
        if (notificationId >= 0 && notification != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
            } else {
                startForeground(notificationId, notification)
            }
            isForeground = true
        }
    }

    internal fun stopForegroundPlayback() {
        // Move away from foreground service status
        Log.v(TAG, "stopForeground")
        // STOP_FOREGROUND_REMOVE also removes the notification; after that, the service stops only
        // if no client is bound.
        stopForeground(STOP_FOREGROUND_REMOVE)
        isForeground = false
        stopIfUnbound()
    }

    /**
     * While a client is bound this does nothing, so the player survives until the last unbind or a
     * later foreground stop.
     */
    internal fun stopIfUnbound() {
        Log.v(TAG, "stopIfUnbound bound: $isBound")
        if (isBound.not()) {
            isStarted = false
            mediaRouterManager?.destroy()
            mediaRouterManager = null
            // cleared before destroying: the player's teardown stops foreground playback, which
            // comes back here
            player.also { player = null }?.destroy()
            Log.v(TAG, "stopSelf")
            stopSelf()
        }
    }

    /**
     * This acts only while bound and not yet started. A failed startService is only logged and
     * leaves isStarted false, so the next bind or foreground start tries again.
     */
    internal fun explicitStartIfBound() {
        if (isBound && isStarted.not()) {
            try {
                applicationContext.startService(
                    Intent(
                        applicationContext,
                        ArdPlayerService::class.java,
                    ),
                )
                isStarted = true
                Log.v(TAG, "service explicitly started")
            } catch (t: Throwable) {
                Log.w(TAG, "failed to explicitly start service")
            }
        }
    }

    /**
     * Called when a task of this app is removed; unlike stopIfUnbound, this teardown ignores
     * isBound.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.v(TAG, "Task removed - Teardown service")
        if (isForeground) {
            stopForegroundPlayback()
        }
        mediaRouterManager?.destroy()
        mediaRouterManager = null
        player.also { player = null }?.destroy()
        Log.v(TAG, "stopSelf")
        isStarted = false
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The service is marked bound before explicitStartIfBound, because that method acts only
        // while isBound is true.
        isBound = true
        explicitStartIfBound()
        Log.v(TAG, "onBind")

        val useChromecast = intent?.extras?.getBoolean(EXTRA_USE_CHROMECAST, false) ?: false
        // A bind without the chromecast extra removes any cast router left over from an earlier
        // bind.
        if (useChromecast.not()) {
            mediaRouterManager?.destroy()
            mediaRouterManager = null
        }

        val allowFullscreen = intent?.extras?.getBoolean(EXTRA_ALLOW_FULLSCREEN, true) ?: true
        AccessibilityUtils.observeAccessibilityState(application, this)
        // On a reused player only the fullscreen flag is refreshed; no cast router is created
        // here, even when this bind asks for one.
        player?.let { player ->
            player.setAllowFullscreen(allowFullscreen)
            return VideoServiceBinder(player)
        }
        val themedContext = ContextThemeWrapper(applicationContext, baseContext.theme)
        val castContext = ContextThemeWrapper(themedContext, R.style.Theme_CastVideosTheme)
        player = ExoArdPlayer(castContext)
        player?.run {
            foregroundService = this@ArdPlayerService
            setAllowFullscreen(allowFullscreen)
            setForceControlsVisible(isAccessible)
            if (useChromecast) {
                mediaRouterManager = CastMenuMediaRouterManager(this, serviceScope, this@ArdPlayerService)
            }
        }
        return VideoServiceBinder(player!!)
    }

    /**
     * Reached on rebinding because onUnbind returns true; the cast router leaves background mode.
     */
    override fun onRebind(intent: Intent?) {
        isBound = true
        explicitStartIfBound()
        Log.v(TAG, "onRebind")
        mediaRouterManager?.setBackgrounded(false)
    }

    /**
     * A service in the foreground keeps running after unbind; otherwise stopIfUnbound tears it
     * down right away.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.v(TAG, "onUnbind")
        isBound = false
        mediaRouterManager?.setBackgrounded(true)
        player?.clearSheetResources()
        // No way to start this service again -> stop it if not running in foreground
        if (isForeground.not()) {
            Log.v(TAG, "unbound, not foreground - stop self")
            stopIfUnbound()
        }
        // Allow rebind
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(TAG, "onDestroy")
        AccessibilityUtils.removeObserver(this)
        mediaRouterManager?.destroy()
        mediaRouterManager = null
        player.also { player = null }?.destroy()
        serviceScope.cancel()
    }

    override fun accessibilityStateChanged(isActive: Boolean) {
        setAccessible(isActive)
    }
}
