/*
 * Serializable width range given by minimum, maximum and step size values.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageTemplateWidthConfig(
    val min: Double,
    val max: Double,
    val stepSize: Double,
)
