/*
 * Restarts the player when an HDMI audio plug broadcast arrives, calling its stop and then start
 * implementation so playback is rebuilt for the new output.
 */
package de.briritra.ardplayer.lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class HdmiAudioReceiver(private val player: AbstractArdPlayer<*>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action == "android.media.action.HDMI_AUDIO_PLUG") {
            Log.i("[AudioDevice]", "HDMI device changed, resetting playback layer and stopping player")
            player.onStopImpl()
            player.onStartImpl()
        }
    }
}
