/*
 * Lists image kinds; serialization reads and writes the SerialName strings, not the constant
 * names.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MetaImageType {
    @SerialName("preview")
    PREVIEW,

    @SerialName("audio")
    AUDIO,

    @SerialName("maturityContentBlocked")
    MATURITY_BLOCKED,
}
