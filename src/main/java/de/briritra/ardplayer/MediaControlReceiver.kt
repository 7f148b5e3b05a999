package de.briritra.ardplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the "media_control" broadcast of the picture-in-picture action and plays or pauses the
 * view's player by its "control_type".
 */
internal class MediaControlReceiver(private val view: ArdPlayerView) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != ArdPlayerView.ACTION_MEDIA_CONTROL) return
        when (intent.getIntExtra(ArdPlayerView.EXTRA_CONTROL_TYPE, 0)) {
            ArdPlayerView.CONTROL_TYPE_PLAY -> view.playerView?.play()
            ArdPlayerView.CONTROL_TYPE_PAUSE -> view.playerView?.pause()
        }
    }
}
