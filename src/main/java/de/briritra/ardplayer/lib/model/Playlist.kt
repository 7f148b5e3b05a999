package de.briritra.ardplayer.lib.model

import de.briritra.ardplayer.lib.InternalArdPlayerEvent
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString

@Serializable
data class Playlist(
    val items: List<PlaylistItem>,
    val moreOf: List<PlaylistItem>,
    val currentIndex: Int,
    val moreOfTitle: String?
) {
    //set on playlists that were built from an update event
    @Transient
    internal var coreMutex: Boolean = false

    @Serializable
    data class Set(
        val items: List<PlaylistItem>,
        val currentIndex: Int,
        val dividerPosition: Int,
        val dividerTitle: String?,
    ) : InternalArdPlayerEvent("Playlist.setPlaylist") {
        constructor(data: Playlist) : this(
            data.items + data.moreOf, data.currentIndex, data.items.size, data.moreOfTitle
        )

        override fun encode(): String = format.encodeToString(this)
    }

    @Serializable
    data class SetCurrentIndex(
        val currentIndex: Int
    ) : InternalArdPlayerEvent("Playlist.setCurrentIndex") {
        override fun encode(): String = format.encodeToString(this)
    }

    @Serializable
    data class Skip(
        val forward: Boolean  //true=forward, false=backwards
    ) : InternalArdPlayerEvent("Playlist.skip") {
        override fun encode(): String = format.encodeToString(this)
    }

    @Serializable
    data class SkipToItem(
        val id: String
    ) : InternalArdPlayerEvent("Playlist.skipToItem") {
        override fun encode(): String = format.encodeToString(this)
    }

    @Serializable
    data class Update(
        val items: List<PlaylistItem>,
        val currentIndex: Int,
        val dividerPosition: Int
    ) : InternalArdPlayerEvent("Playlist.updated") {
        override fun encode(): String = format.encodeToString(this)

        fun toPlaylist(moreOfTitle: String? = null): Playlist =
            Playlist(items.subList(0, dividerPosition), items.subList(dividerPosition, items.size), currentIndex, moreOfTitle).also {
                it.coreMutex = true
            }
    }

    @Serializable
    data class ItemSelected(
        val item: PlaylistItem,
        val index: Int,
        val autoplay: Boolean,
        val afterDivider: Boolean
    ) : InternalArdPlayerEvent("Playlist.itemSelected") {
        override fun encode(): String = format.encodeToString(this)
    }

}
