/*
 * An internal player event named CastMenu.selectCastTarget that carries the chosen CastTarget and
 * encodes itself with the shared format serializer.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class SelectTarget(val target: CastTarget) : InternalArdPlayerEvent("CastMenu.selectCastTarget") {
    override fun encode(): String {
        return format.encodeToString(this)
    }
}
