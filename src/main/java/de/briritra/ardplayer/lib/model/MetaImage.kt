/*
 * Describes one serializable image reference with its kind and optional metadata; constructing it
 * fails when the URL is blank.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class MetaImage(
    val kind: MetaImageType,
    val url: String,
    val aspectRatio: ImageAspectRatio? = null,
    val imageSourceName: String? = null,
    val title: String? = null,
    val alt: String? = null,
) {
    init {
        // Whitespace-only URLs fail too, throwing IllegalArgumentException.
        require(url.isNotBlank()) { "MetaImage.url must not be empty" }
    }
}
