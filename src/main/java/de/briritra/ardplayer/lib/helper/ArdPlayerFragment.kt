package de.briritra.ardplayer.lib.helper

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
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

    private var mediaRouterManager: CastMenuMediaRouterManager? = null

    // the Cast menu exists only while the flag is on and the player exists
    override var useCastImpl: Boolean = false
        set(value) {
            field = value
            val player = playerView ?: return
            if (value) mediaRouterManager = mediaRouterManager ?: CastMenuMediaRouterManager(player, lifecycleScope, requireContext())
            else destroyCastMenu()
        }

    private fun destroyCastMenu() {
        mediaRouterManager?.destroy()
        mediaRouterManager = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (playerView == null) {
            playerView = ExoArdPlayer(requireContext()).apply {
                setAllowFullscreen(allowFullscreen)
            }
            // the flag read before the player existed is applied to it now
            useCastImpl = useCastImpl
        }
        // arguments set before the player existed are applied now
        applyArguments()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyCastMenu()
        playerView?.destroy()
        playerView = null
    }
}
