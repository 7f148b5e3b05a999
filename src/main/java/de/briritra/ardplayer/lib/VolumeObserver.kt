/*
 * Watches a content URI and tells the player about media volume changes, sending an update only
 * when the music stream volume differs from the last value seen.
 */
package de.briritra.ardplayer.lib

import android.database.ContentObserver
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.net.Uri
import android.os.Handler

internal class VolumeObserver(
    private val manager: AudioManager,
    private val player: AbstractArdPlayer<*>,
    handler: Handler
) : ContentObserver(handler) {
    private var lastVolume: Int = manager.getStreamVolume(STREAM_MUSIC)

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        val newVolume = manager.getStreamVolume(STREAM_MUSIC)
        // Filters repeated notifications: with 7 stored, a change notice that still reads 7 sends
        // nothing.
        if (newVolume != lastVolume) {
            lastVolume = newVolume
            player.sendVolumeUpdate(manager.currentMediaVolume, null)
        }
    }

    /**
     * Changes flagged as made by this observer itself are not delivered.
     */
    override fun deliverSelfNotifications() = false
}
