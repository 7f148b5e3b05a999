package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.SettingsStorage

/**
 * Store settings
 * * media types (audio, full video sound)
 */
interface ARDPlayerSettingsHandler {

    /**
     * Setting info is an object:
     *      mediaType (String) -> MEDIA_TYPE
     *      settings (optional) -> svelteplayer.d.ts: SettingsStorage
     */
    fun onSettingsChanged(media: MediaType, data: SettingsStorage) {
        // The default only logs, so settings are kept only when an override stores them.
        Log.e(
            "[ArdPlayerEventHandler]",
            "no handler implemented for ARDPlayerSettingsHandler.onSettingsChanged"
        )
    }

}
