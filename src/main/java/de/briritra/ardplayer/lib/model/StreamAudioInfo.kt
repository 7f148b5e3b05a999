/*
 * Serializable description of one audio stream: kind and language code are required, while channel
 * and codec details are optional and default to null.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamAudioInfo(
    val kind: AudioStreamKind,
    val languageCode: String,
    val channels: AudioStreamChannels? = null,
    val channelCount: Int? = null,
    val codec: String? = null
)
