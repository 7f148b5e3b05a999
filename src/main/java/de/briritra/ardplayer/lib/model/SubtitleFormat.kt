/*
 * Lists the subtitle formats, each mapped by SerialName to the lowercase string used in serialized
 * data.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SubtitleFormat {
    @SerialName("ebutt")
    EBU_TT,

    @SerialName("embedded")
    EMBEDDED,

    @SerialName("webvtt")
    WEB_VTT
}
