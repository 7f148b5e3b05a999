/*
 * Kind of cast target, serialized as "audio" or "video"; CastTarget sorts AUDIO first.
 */
package de.briritra.ardplayer.lib.impl.cast

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class CastTargetType {
    @SerialName("audio") AUDIO,
    @SerialName("video") VIDEO;
}
