/*
 * Lists the two media kinds, which JSON writes as lowercase "video" and "audio".
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaType {
    @SerialName("video") VIDEO,

    @SerialName("audio") AUDIO
}
