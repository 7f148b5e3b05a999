package de.briritra.ardplayer.lib

import kotlinx.serialization.Serializable

/**
 * String based encoding of player events for internal purposes
 */
@Serializable
abstract class InternalArdPlayerEvent(val type: String) {
    /**
     * Each subclass supplies its own string encoding of the event.
     */
    abstract fun encode(): String;
}
