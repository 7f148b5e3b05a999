/*
 * Callback interface receiving picture-in-picture requests, with active flagging the requested
 * state.
 */
package de.briritra.ardplayer.lib

public interface PiPHandler {
    public fun handlePiPRequest(active: Boolean)
}
