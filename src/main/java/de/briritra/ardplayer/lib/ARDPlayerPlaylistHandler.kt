package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem

/**
 * Each callback defaults to logging an error. Override every one the app relies on.
 */
interface ARDPlayerPlaylistHandler {
    /**
     * called when a playlist is loaded.
     * NOTE: it is not safe to call JS related functionality from this callback
     */
    fun onPlaylistChanged(playlist: Playlist) {
        // These callbacks must not call into JS, so any JS work has to happen outside them.
        Log.e(
            "[ArdPlayerEventHandler]",
            "no handler implemented for ARDPlayerPlaylistHandler.onPlaylistChanged"
        )
    }

    /**
     * called when the index within the current playlist changes
     * NOTE: it is not safe to call JS related functionality from this callback
     */
    fun onPlaylistCurrentIndexChanged(index: Int) {
        Log.e(
            "[ArdPlayerEventHandler]",
            "no handler implemented for ARDPlayerPlaylistHandler.onCurrentIndexChanged"
        )
    }

    /**
     * called when any item within the playlist view is clicked
     * NOTE: it is not safe to call JS related functionality from this callback
     * @param item the clicked [PlaylistItem]
     * @param index the index of the item within the current playlist
     * @param isAutoplay item started playing because of auto play
     * @param isMoreOf the item is already playing, for more option
     */
    fun onPlaylistItemSelected(
        item: PlaylistItem,
        index: Int,
        isAutoplay: Boolean,
        isMoreOf: Boolean
    ) {
        // isAutoplay marks an auto-started item; isMoreOf marks an item that is already playing.
        Log.e(
            "[ArdPlayerEventHandler]",
            "no handler implemented for ARDPlayerPlaylistHandler.onPlaylistItemSelected"
        )
    }

}
