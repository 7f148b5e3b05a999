/*
 * Forwards playlist changes to the player core and media session: changed items or more-of data
 * send a full set, other changes send only the current index, and null sends an empty playlist.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.Playlist
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun AbstractArdPlayer<*>.collectPlaylist(
    state: AbstractArdPlayer<*>.ArdPlayerMutableStateFlow,
    playlist: MutableStateFlow<Playlist?>
) {
    var lastPlaylist: Playlist? = null
    playlist.collect { currentPlaylist ->
        if (currentPlaylist == null || !currentPlaylist.coreMutex) {
            if (currentPlaylist != null) {
                // Only the first index seen after a clear is recorded.
                if (state.lastPlaylistIndex == null) state.lastPlaylistIndex = currentPlaylist.currentIndex
                if (
                    currentPlaylist.items != lastPlaylist?.items ||
                    currentPlaylist.moreOf != lastPlaylist?.moreOf ||
                    currentPlaylist.moreOfTitle != lastPlaylist?.moreOfTitle
                ) {
                    sendEvent(Playlist.Set(currentPlaylist))
                } else {
                    sendEvent(Playlist.SetCurrentIndex(currentPlaylist.currentIndex))
                }
            } else {
                sendEvent(Playlist.Set(emptyList(), 0, 0, null))
                state.lastPlaylistIndex = null
            }
        }
        // Flags this instance so a later emission of it is not resent to the core.
        currentPlaylist?.coreMutex = true
        lastPlaylist = currentPlaylist
        uiHandler.post { mediaSession.setPlaylist(currentPlaylist) }
    }
}
