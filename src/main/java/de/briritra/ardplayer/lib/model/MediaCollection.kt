package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Collection of [Stream]s along with associated [Subtitle]s and [MetaInfo]
 *
 * To create a [MediaCollection] from a [String], use [decodeFromString].
 *
 * - [streams] must contain at least one element.
 */
@Serializable
data class MediaCollection(
    val id: String? = null,
    val comment: String? = null,
    val isGeoBlocked: Boolean? = null,
    val streams: Array<Stream>,
    val subtitles: Array<Subtitle>? = null,
    val live: LiveConfig? = null,
    val meta: MetaInfo,
    // Data for the player plugins, keyed by plugin. All keys are optional.
    val pluginData: Map<String, @Contextual JsonObject>? = null,
) {
    init {
        // Runs for decoded instances too, so JSON with an empty streams array fails with
        // IllegalArgumentException.
        require(streams.isNotEmpty()) { "Streams must not be empty" }
    }

    // Arrays are compared and hashed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MediaCollection

        if (id != other.id) return false
        if (comment != other.comment) return false
        if (isGeoBlocked != other.isGeoBlocked) return false
        if (!streams.contentEquals(other.streams)) return false
        // Both null counts as equal; one null and one set does not.
        if (subtitles != null) {
            if (other.subtitles == null) return false
            if (!subtitles.contentEquals(other.subtitles)) return false
        } else if (other.subtitles != null) return false
        if (live != other.live) return false
        if (meta != other.meta) return false
        if (pluginData != other.pluginData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + (isGeoBlocked?.hashCode() ?: 0)
        // Content hashes keep this consistent with equals; null fields contribute 0.
        result = 31 * result + streams.contentHashCode()
        result = 31 * result + (subtitles?.contentHashCode() ?: 0)
        result = 31 * result + (live?.hashCode() ?: 0)
        result = 31 * result + meta.hashCode()
        result = 31 * result + (pluginData?.hashCode() ?: 0)
        return result
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Deserialize a [MediaCollection] from the given [json] string.
         *
         * @throws LegacyFormatException if the given [json] uses the outdated JSON format.
         */
        @JvmStatic
        fun decodeFromString(json: String?): MediaCollection? =
            json?.let {
                // A null json yields null without parsing.
                try {
                    format.decodeFromString(json)
                } catch (illegalArgException: IllegalArgumentException) {
                    // SerializationException extends IllegalArgumentException, so malformed JSON
                    // and the streams check above land here; a "_mediaArray" key marks the
                    // outdated format.
                    if (json?.contains("_mediaArray") == true) {
                        throw LegacyFormatException()
                    } else {
                        throw illegalArgException
                    }
                } catch (e: Throwable) {
                    // Any other failure is rethrown as IllegalArgumentException; exceptions thrown
                    // from the catch above are not caught here.
                    throw java.lang.IllegalArgumentException(e)
                }
            }
    }
}
