/*
 * Supplies the Google Cast framework with its session options. It builds a media notification with
 * rewind, play/pause toggle, forward and stop-casting actions, two of which are shown in the
 * compact view, and a 10-second skip step. It reads the receiver application id from the app's
 * manifest meta-data, falling back to a constant when the key is absent. It asks the receiver to
 * stop when the session ends, and it registers no session providers beyond Cast's own.
 */
package de.briritra.ardplayer

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationAction
import com.google.android.gms.cast.framework.media.NotificationActionsProvider
import com.google.android.gms.cast.framework.media.NotificationOptions
import java.util.concurrent.TimeUnit

class ArdPlayerCastOptionsProvider : OptionsProvider {

    companion object {
        // Default Google Cast receiver id, used if de.briritra.ardplayer.CC_RECEIVER_ID is not set in the manifest meta-data
        const val APP_ID_DEFAULT_RECEIVER = "CAST_RECEIVER_APP_ID"
    }

    /**
     * The notification actions list order matters, because getCompactViewActionIndices refers to
     * entries by position.
     */
    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions = NotificationOptions.Builder()
            .setNotificationActionsProvider(
                object : NotificationActionsProvider(context) {
                    override fun getNotificationActions(): List<NotificationAction> {
                        return listOf(
                            createDefaultAction("com.google.android.gms.cast.framework.action.REWIND"),
                            createDefaultAction("com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK"),
                            createDefaultAction("com.google.android.gms.cast.framework.action.FORWARD"),
                            createDefaultAction("com.google.android.gms.cast.framework.action.STOP_CASTING"),
                        )
                    }

                    override fun getCompactViewActionIndices(): IntArray {
                        // Index of the action in NotificationActionsProvider#getNotificationActions() list to show in
                        // compact notification view. index 1 is TOGGLE_PLAYBACK and index 3 is STOP_CASTING
                        return intArrayOf(1, 3)
                    }

                    private fun createDefaultAction(action: String): NotificationAction {
                        return NotificationAction.Builder()
                            .setAction(action)
                            .build()
                    }
                })
            .setSkipStepMs(TimeUnit.SECONDS.toMillis(10))
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .build()

        // GET_META_DATA is needed so that ai.metaData contains the manifest's meta-data entries.
        val ai = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

        val receiverId = ai.metaData.getString("de.briritra.ardplayer.CC_RECEIVER_ID") ?: APP_ID_DEFAULT_RECEIVER
        return CastOptions.Builder()
            .setCastMediaOptions(mediaOptions)
            .setReceiverApplicationId(receiverId)
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }

    /**
     * An empty list means only the default Cast session provider is used.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> {
        return ArrayList()
    }

}
