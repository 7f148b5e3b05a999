/*
 * Holds serializable publication service data, deriving partner from id when it is missing.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicationService(
        @Deprecated("use partner instead for more accurate information")
        val id: String? = null,
        var partner: String? = null,
        val name: String,
        val logoUrl: String? = null
) {
    init {
        if (partner == null) {
            // An id of ardalpha maps to alpha; any other id, null included, is copied unchanged.
            partner = if (id == "ardalpha") "alpha"
            else id
        }
    }
}
