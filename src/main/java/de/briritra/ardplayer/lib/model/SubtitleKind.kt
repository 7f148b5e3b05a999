/*
 * Lists the subtitle kinds. Each constant's stringVal repeats its SerialName, so the serialized
 * string is also available at runtime without a serializer.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SubtitleKind(val stringVal: String) {
    @SerialName("normal")
    NORMAL("normal"),

    @SerialName("simple-language")
    SIMPLE_LANGUAGE("simple-language"),

    @SerialName("closed-captions")
    CLOSED_CAPTIONS("closed-captions")
}
