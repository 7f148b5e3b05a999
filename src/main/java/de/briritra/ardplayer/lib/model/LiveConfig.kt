package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Configuration of a live-stream.
 */
@Serializable
data class LiveConfig(val dvrWindowSeconds: Double, val availFromDateTime: String? = null, val availToDateTime: String? = null)
