/*
 * Enum of HLS optimization levels for serialization, where SerialName maps each constant to the
 * lowercase string used in encoded data.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Deprecated(
    message = "no longer supported by akamai, will be removed in future versions"
)
@Serializable
enum class HlsOptimizationLevel {
    @SerialName("quality")
    QUALITY,
    @SerialName("smoothest")
    SMOOTHEST,
    @SerialName("responsive")
    RESPONSIVE
}
