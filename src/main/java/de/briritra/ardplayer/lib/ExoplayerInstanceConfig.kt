/*
 * Lets callers attach a video Surface to a player instance, or detach it.
 */
package de.briritra.ardplayer.lib

import android.view.Surface

interface ExoplayerInstanceConfig {
    fun clearVideoSurface()
    fun setVideoSurface(surface: Surface?)
}
