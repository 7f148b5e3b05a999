/*
 * Combines the player's callback, content-callback, context, playlist and settings handler
 * interfaces into one type, so one object can fill every handler role.
 */
package de.briritra.ardplayer.lib

import android.app.PendingIntent
import androidx.fragment.app.FragmentManager
import de.briritra.ardplayer.lib.model.EPGData
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem
import de.briritra.ardplayer.lib.model.SettingsStorage

interface ArdPlayerEventHandler :
    ARDPlayerCallbackHandler,
    ARDPlayerContentCallbackHandler,
    ARDPlayerContextHandler,
    ARDPlayerPlaylistHandler,
    ARDPlayerSettingsHandler {

        companion object
        {
            // A compile-time constant, so it is inlined at each use site.
            const val TAG = "[ArdPlayerEventHandler]"

        }
}
