package de.briritra.ardplayer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Watches the activity while the view is in picture-in-picture. Once the activity resumes or stops
 * outside picture-in-picture, the player goes back into the view and the PiP receiver is removed.
 */
internal class PipLifecycleObserver(private val view: ArdPlayerView) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_RESUME && event != Lifecycle.Event.ON_STOP) return
        val activity = view.reactContext.currentActivity ?: return
        if (activity.isInPictureInPictureMode) return
        source.lifecycle.removeObserver(this)
        activity.unregisterReceiver(view.mReceiver)
        view.setFullscreen(false, true)
        view.setIsPip(false)
    }
}
