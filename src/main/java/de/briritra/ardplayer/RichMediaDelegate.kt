package de.briritra.ardplayer

import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegateRichMedia
import de.briritra.ardplayer.lib.model.ATIMediaObject
import de.briritra.ardplayer.lib.model.ATIRichMedia
import kotlinx.serialization.json.Json

/**
 * The ATI delegate's rich media part: each call reaches JS as an "atiEvent" named after the page's
 * call, with the decoded data as JSON.
 */
internal class RichMediaDelegate(private val view: ArdPlayerView) : ARDPlayerATIDelegateRichMedia {
    override fun add(mediaObject: ATIRichMedia) {
        view.dispatchEvent("atiEvent", "richMediaAdd", Json.encodeToString(ATIRichMedia.serializer(), mediaObject))
    }

    override fun removeAll() {
        view.dispatchEvent("atiEvent", "richMediaRemoveAll", "")
    }

    override fun send(action: ATIMediaObject) {
        view.dispatchEvent("atiEvent", "richMediaSend", Json.encodeToString(ATIMediaObject.serializer(), action))
    }
}
