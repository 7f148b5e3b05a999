package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The channel layout of an audio stream.
 */
@Serializable
public enum class AudioStreamChannels {
    /**
     * Serialized in lowercase; renaming these constants leaves the wire format unchanged.
     */
    @SerialName("mono")
    MONO,

    @SerialName("stereo")
    STEREO,

    @SerialName("surround")
    SURROUND
}
