/*
 * Content rating kinds, serialized as "fsk" or "other" rather than by constant name.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ContentRatingType {
    @SerialName("fsk")
    FSK,

    @SerialName("other")
    OTHER,
}
