/*
 * Serializable embed settings; every field is optional and becomes null when missing from the
 * input.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class EmbedConfig(
    val enabled: Boolean? = null,
    val title: String? = null,
    val link: String? = null,
    val linkText: String? = null
)
