/*
 * Describes one playlist entry for serialization; the media metadata is marked transient, so
 * decoded items carry null there.
 */
package de.briritra.ardplayer.lib.model

import android.support.v4.media.MediaMetadataCompat
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PlaylistItem(
    val title: String,
    val subtitle: String?,
    val image: String,
    val id: String,
    @Transient val mediaMetadata: MediaMetadataCompat? = null
)
