package de.briritra.ardplayer.lib

import java.io.IOException

/**
 * The ArdPlayerEventHandler can implement this interface to add a custom handler for setting/getting audio volume
 * Android:
 *      setMediaVolume(volume) - volume Float, Range 0.0 - 1.0
 *      getCurrentMediaVolume() - returns Float, Range 0.0 - 1.0
 */
interface ARDPlayerAudioVolumeDelegate {
    /**
     * Android: getCurrentMediaVolume() - returns Float, Range 0.0 - 1.0
     */
    val currentMediaVolume: Float

    /**
     * Android volume: Float, Range 0.0 - 1.0
     */
    @Throws(IOException::class)
    fun setMediaVolume(vol: Float)
}
