/*
 * Serializable metadata record for a media asset, requiring a title and at least one image. The
 * constructor rejects an empty image array. Equality and hashing are overridden so the images
 * array counts by content, keeping both consistent for use as map keys or set members.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/** Meta information describing a media asset. */
@Serializable
public data class MetaInfo (
    /** Duration of the program in seconds. */
    val durationSeconds: Double? = null,
    /** Whether the duration should be hidden. */
    val hideDuration: Boolean? = null,
    /** The title. Required. */
    val title: String,
    val subHeading: String? = null,
    val seriesTitle: String? = null,
    val synopsis: String? = null,
    val embed: EmbedConfig? = null,
    val clipSourceName: String? = null,
    val broadcastedOnDateTime: String? = null,
    val availableToDateTime: String? = null,
    val maturityContentRating: MaturityContentRating? = null,
    /**
     * Images of the asset.
     *
     * @throws IllegalArgumentException Thrown if images is empty
     */
    val images: Array<MetaImage>,
    val publicationService: PublicationService? = null,
) {
    /**
     * Runs on every construction, so an empty images array throws IllegalArgumentException with
     * the given message, and no instance with zero images can exist.
     */
    init {
        require(images.isNotEmpty()) { "MetaInfo.images[] must not be empty" }
    }

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Also returns false for null, since null's javaClass is null and never matches.
        if (javaClass != other?.javaClass) return false

        // The cast cannot fail here because the class check above already passed.
        other as MetaInfo

        if (durationSeconds != other.durationSeconds) return false
        if (hideDuration != other.hideDuration) return false
        if (title != other.title) return false
        if (subHeading != other.subHeading) return false
        if (seriesTitle != other.seriesTitle) return false
        if (synopsis != other.synopsis) return false
        if (embed != other.embed) return false
        if (clipSourceName != other.clipSourceName) return false
        if (broadcastedOnDateTime != other.broadcastedOnDateTime) return false
        if (availableToDateTime != other.availableToDateTime) return false
        if (maturityContentRating != other.maturityContentRating) return false
        // Compares element by element using MetaImage equality, so two instances holding separate
        // but equal arrays are equal; plain array comparison would test only reference identity.
        if (!images.contentEquals(other.images)) return false
        if (publicationService != other.publicationService) return false

        return true
    }

    /**
     * Combines the same fields, in the same order, that equals compares, each multiplied through
     * by 31; a null field adds 0, so equal instances always hash alike.
     */
    override fun hashCode(): Int {
        var result = durationSeconds?.hashCode() ?: 0
        result = 31 * result + (hideDuration?.hashCode() ?: 0)
        result = 31 * result + title.hashCode()
        result = 31 * result + (subHeading?.hashCode() ?: 0)
        result = 31 * result + (seriesTitle?.hashCode() ?: 0)
        result = 31 * result + (synopsis?.hashCode() ?: 0)
        result = 31 * result + (embed?.hashCode() ?: 0)
        result = 31 * result + (clipSourceName?.hashCode() ?: 0)
        result = 31 * result + (broadcastedOnDateTime?.hashCode() ?: 0)
        result = 31 * result + (availableToDateTime?.hashCode() ?: 0)
        result = 31 * result + (maturityContentRating?.hashCode() ?: 0)
        // Content hash matches the contentEquals check in equals; a reference-based array hash
        // would break the equals/hashCode contract.
        result = 31 * result + images.contentHashCode()
        result = 31 * result + (publicationService?.hashCode() ?: 0)
        return result
    }
}
