/*
 * Audio stream variants, each serialized under its lowercase hyphenated SerialName instead of the
 * constant name.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AudioStreamKind {
    @SerialName("standard")
    STANDARD,

    @SerialName("audio-description")
    AUDIO_DESCRIPTION,

    @SerialName("simple-language")
    SIMPLE_LANGUAGE,

    @SerialName("speech-optimized")
    SPEECH_OPTIMIZED,
}
