/*
 * Names of cast player events exposed as JsMediaEvent values; each jsValue already carries its
 * single quotes.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.jsinterface.JsMediaEvent

internal enum class CCPlayerEvents(override val jsValue: String) : JsMediaEvent {
    FIRST_FRAME("'ccFirstFrame'"),
    DVR("'ccDvr'"),
    SUBTITLES("'ccSubtitles'"),
    AUDIO("'ccAudio'");
}
