/*
 * Serializable event holding a type, an optional options map and a properties map, whose Any?
 * values use PrimitiveAnySerializer.
 */
package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.jsinterface.PrimitiveAnySerializer
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit fields: type becomes empty, options null (absent, unlike empty),
 * properties an empty map.
 */
@Serializable
data class PianoEvent(
    val type: String = "",
    val options: Map<String, @Serializable(PrimitiveAnySerializer::class) Any?>? = null,
    val properties: Map<String, @Serializable(PrimitiveAnySerializer::class) Any?> = emptyMap()
)
