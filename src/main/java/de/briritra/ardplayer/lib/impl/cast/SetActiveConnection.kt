/*
 * Event carrying the chosen active cast connection and an optional target, which may be null,
 * serialized with the shared format as CastMenu.setActiveConnection.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
internal data class SetActiveConnection(val active: ActiveConnection, val target: CastTarget?) : InternalArdPlayerEvent("CastMenu.setActiveConnection") {
	override fun encode(): String = format.encodeToString(serializer(), this)
}
