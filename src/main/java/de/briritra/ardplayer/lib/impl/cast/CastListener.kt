/*
 * Tracks the cast session's volume and forwards changes that no local set is waiting on to the
 * owner as a 0 to 100 value.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.Cast

import de.briritra.ardplayer.lib.Log

class CastListener (private val wrapper: JSCCPlayerWrapper) : Cast.Listener() {
    /**
     * Last session volume seen, so callbacks that report no actual change are ignored.
     */
    var currentVolume: Double? = null
    /**
     * Non-null while a locally set volume is pending; it is cleared on the next observed change.
     */
    var volumeSetterCache: Double? = null

    override fun onVolumeChanged() {
        val sessionVolume = wrapper.sessionManager.currentCastSession?.volume
        if(sessionVolume != currentVolume){
            currentVolume = sessionVolume
            Log.e("[CCPlayer]", "volume status update $sessionVolume")
            // a change without a pending local set was triggered elsewhere (e.g. on the receiver)
            if(sessionVolume != null && volumeSetterCache == null){
                Log.e("[CCPlayer]", "probably external, dispatch volume update")
                // Session volume is a 0.0 to 1.0 fraction, so 0.35 is sent as 35.0.
                wrapper.owner.sendVolumeUpdate((sessionVolume*100).toFloat(), wrapper)
            }
            // Cleared after any change, so only the first change after a local set is taken as
            // that set's echo.
            volumeSetterCache = null
        }
    }
}
