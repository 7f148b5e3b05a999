/*
 * Serializable description of one stream: its kind, optional label, audio flag and language, and a
 * media array that must hold at least one entry. Equality and hashing are overridden together so
 * that both follow the array's contents.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class Stream constructor(
    val kind: StreamKind,
    val kindName: String? = null,
    val isAudioOnly: Boolean? = null,
    val media: Array<StreamMedia>,
    val videoLanguageCode: String? = null,
) {
    init {
        // Construction, including JSON decoding, throws IllegalArgumentException on an empty
        // array, and decodeFromStringOrNull turns that into null.
        require(media.isNotEmpty()) { "Stream.media[] must not be empty" }
    }

    // compares the media array by content instead of by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Stream

        if (kind != other.kind) return false
        if (kindName != other.kindName) return false
        if (isAudioOnly != other.isAudioOnly) return false
        if (!media.contentEquals(other.media)) return false
        if (videoLanguageCode != other.videoLanguageCode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + (kindName?.hashCode() ?: 0)
        result = 31 * result + (isAudioOnly?.hashCode() ?: 0)
        // Hashing the contents keeps hashCode consistent with the contentEquals check above.
        result = 31 * result + media.contentHashCode()
        result = 31 * result + (videoLanguageCode?.hashCode() ?: 0)
        return result
    }
}
