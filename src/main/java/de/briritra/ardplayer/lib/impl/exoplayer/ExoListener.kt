package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.Player

/**
 * Custom event listener offering a buffering flag
 */
internal interface ExoListener : Player.Listener {
    /**
     * Kept by implementers, because Player.Listener has no such flag.
     */
    var isBuffering: Boolean
}
