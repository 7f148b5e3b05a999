package de.briritra.ardplayer.lib.impl.exoplayer

import de.briritra.ardplayer.lib.jsinterface.JsMediaEvent

/**
 * Player events reported to the JavaScript side. Each jsValue already includes its single quotes,
 * so it reads as a quoted string literal as it stands.
 */
enum class ExoPlayerEvents(override val jsValue: String) : JsMediaEvent {
    FIRST_FRAME("'exoFirstFrame'"),
    SUBTITLE("'exoSubtitle'"),
    AUDIO("'exoAudio'"),
    VIDEO_LEVELS("'exoVideoLevels'"),
    VIDEO_SIZE_CHANGE("'exoVideoSizeChange'"),
    SURFACE_SIZE_CHANGE("'exoSurfaceSizeChange'"),
    FRAME_DROP("'exoFrameDrop'"),
    CODEC_INFO("'exoCodecInfo'"),
    DVR("'exoDvr'"),
    FORCE_CONTROLS("'exoForceControlsVisible'"),
}
