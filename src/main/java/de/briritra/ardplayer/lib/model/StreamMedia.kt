/*
 * Holds one playable stream as a serializable value: its URL and MIME type, optional picture and
 * codec details, and a non-empty array of audio tracks. Construction rejects bad input, and
 * equality and hashing are written by hand so the array is compared element by element.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamMedia(
    val url: String,
    val mimeType: String,
    val fallbackGroup: Int? = null,
    val maxHResolutionPx: Double? = null,
    val maxVResolutionPx: Double? = null,
    val aspectRatio: StreamAspectRatio? = null,
    val isAdaptiveQualitySelectable: Boolean? = false,
    val isHighDynamicRange: Boolean? = null,
    val isUltraLowLatency: Boolean? = null,
    val videoCodec: String? = null,
    val forcedLabel: String? = null,
    val audios: Array<StreamAudioInfo>
) {

    init {
        // A failed check throws IllegalArgumentException with this message, so no instance exists
        // without at least one audio track.
        require(audios.isNotEmpty()) {
            "StreamMedia.audios[] must not be empty"
        }

        // isNotBlank also rejects a URL made only of whitespace, such as "  ".
        require(url.isNotBlank()) {
            "StreamMedia.url must not be empty"
        }

    }

    // fallbackGroup is not part of equality; audios are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StreamMedia

        if (url != other.url) return false
        if (mimeType != other.mimeType) return false
        if (maxHResolutionPx != other.maxHResolutionPx) return false
        if (maxVResolutionPx != other.maxVResolutionPx) return false
        if (aspectRatio != other.aspectRatio) return false
        // A nullable flag whose default is false, so an explicit null and the default false make
        // two objects unequal.
        if (isAdaptiveQualitySelectable != other.isAdaptiveQualitySelectable) return false
        if (isHighDynamicRange != other.isHighDynamicRange) return false
        if (isUltraLowLatency != other.isUltraLowLatency) return false
        if (videoCodec != other.videoCodec) return false
        if (forcedLabel != other.forcedLabel) return false
        if (!audios.contentEquals(other.audios)) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals and leaves out fallbackGroup, so equal objects always get
        // equal hashes; each null field adds 0.
        var result = url.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + (maxHResolutionPx?.hashCode() ?: 0)
        result = 31 * result + (maxVResolutionPx?.hashCode() ?: 0)
        result = 31 * result + (aspectRatio?.hashCode() ?: 0)
        result = 31 * result + (isAdaptiveQualitySelectable?.hashCode() ?: 0)
        result = 31 * result + (isHighDynamicRange?.hashCode() ?: 0)
        result = 31 * result + (isUltraLowLatency?.hashCode() ?: 0)
        result = 31 * result + (videoCodec?.hashCode() ?: 0)
        result = 31 * result + (forcedLabel?.hashCode() ?: 0)
        // contentHashCode matches contentEquals above: two separate arrays holding equal tracks
        // hash the same.
        result = 31 * result + audios.contentHashCode()
        return result
    }
}
