/*
 * Aspect ratios a stream may declare, read from and written to JSON as strings such as "16:9".
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StreamAspectRatio {
    @SerialName("16:9")
    Aspect_16_9,

    @SerialName("1:1")
    Aspect_1_1,

    @SerialName("4:3")
    Aspect_4_3,
}
