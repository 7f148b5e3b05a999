/*
 * Serializable embedding settings; both fields default to null when absent from the input.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class EmbeddedConfig(
    val baseUrl: String? = null,
    val allowAutoplay: Boolean? = null,
)
