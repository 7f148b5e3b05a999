/*
 * Event carrying the full list of available cast targets, serialized with the shared format under
 * the name CastMenu.setCastTargets.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
internal data class SetTargets(val targets: List<CastTarget>) : InternalArdPlayerEvent("CastMenu.setCastTargets") {
	override fun encode(): String = format.encodeToString(serializer(), this)
}
