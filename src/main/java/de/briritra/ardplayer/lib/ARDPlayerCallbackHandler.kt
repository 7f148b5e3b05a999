/*
 * Player callbacks for events, errors, state and EPG data; every method defaults to doing nothing.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.EPGData

interface ARDPlayerCallbackHandler {
    fun onEvent(event: ArdPlayerEvent) {}
    fun onError(error: ARDPlayerErrorEvent) {}
    fun onStateChange(changed: String) {}
    fun onEpgDataChange(epgData: EPGData?) {}
}
