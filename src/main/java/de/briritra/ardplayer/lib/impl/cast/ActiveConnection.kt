/*
 * Serializable enum naming the current connection kind, written as "none" or "chromecast".
 */
package de.briritra.ardplayer.lib.impl.cast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class ActiveConnection {
    @SerialName("none")    NONE,
    @SerialName("chromecast") CHROMECAST,
}
