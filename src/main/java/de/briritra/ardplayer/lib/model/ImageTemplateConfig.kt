/*
 * Serializable image template settings with an optional width range and optional named sizes.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageTemplateConfig(
    val width: ImageTemplateWidthConfig? = null,
    val size: Array<ImageTemplateNamedSizeConfig>? = null,
) {
    override fun equals(other: Any?): Boolean {
        // Arrays compare by reference by default, so sizes are compared element by element here;
        // two null arrays count as equal.
        return other != null && other is ImageTemplateConfig && size.contentEquals(other.size) && width == other.width
    }

    override fun hashCode(): Int {
        return (width?.hashCode() ?: 0) * 31 + (size?.contentHashCode() ?: 0)
    }
}
