/*
 * Serializable subtitle track that holds its kind, language code and an array of sources, with
 * equality and hashing written by hand so the array's elements decide both.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class Subtitle(
    val kind: SubtitleKind,
    val languageCode: String,
    val sources: Array<SubtitleSource>
) {
    // Sources are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Subtitle

        if (kind != other.kind) return false
        if (languageCode != other.languageCode) return false
        if (!sources.contentEquals(other.sources)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + languageCode.hashCode()
        // contentHashCode matches the contentEquals check in equals, so two subtitles with equal
        // sources also hash alike.
        result = 31 * result + sources.contentHashCode()
        return result
    }
}
