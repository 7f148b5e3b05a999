/*
 * Serializable enum of image aspect ratios, encoded as strings such as "16x9" through SerialName.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ImageAspectRatio {
    @SerialName("16x9")
    RATIO_16_9,
    @SerialName("1x1")
    RATIO_1_1
}
