package de.briritra.ardplayer.lib.helper

import android.os.Bundle
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer

/**
 * The player fragment: configured from its arguments (see [ArdPlayerFragments.configureBundle])
 * or from the ArdPlayerFragment XML attributes, it creates and owns its [ExoArdPlayer].
 */
class ArdPlayerFragment : ArdPlayerFragments() {

    override var allowFullscreen: Boolean = false
        set(value) {
            field = value
            playerView?.setAllowFullscreen(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (playerView == null) {
            playerView = ExoArdPlayer(requireContext()).apply {
                setAllowFullscreen(allowFullscreen)
            }
        }
        // arguments set before the player existed are applied now
        applyArguments()
    }

    override fun onDestroy() {
        super.onDestroy()
        playerView?.destroy()
        playerView = null
    }
}
