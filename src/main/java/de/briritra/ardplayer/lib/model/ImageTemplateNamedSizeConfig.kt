/*
 * Serializable named size that pairs a string value with a minimum width.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageTemplateNamedSizeConfig(
    val minWidth: Double,
    val value: String,
)
