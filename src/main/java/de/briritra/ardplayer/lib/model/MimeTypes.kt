package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding use the SerialName strings, not the constant names; an unlisted MIME type
 * has no constant here.
 */
@Serializable
enum class MimeTypes {
    /**
     * `application/dash+xml` — MPEG-DASH manifest.
     */
    @SerialName("application/dash+xml")
    DASH,

    /**
     * `video/mpeg` — MPEG transport stream.
     */
    @SerialName("video/mpeg")
    MPEG_TS,

    /**
     * `audio/mpeg` — MP3 audio.
     */
    @SerialName("audio/mpeg")
    MP3,

    /**
     * `video/mp4` — MP4 file.
     */
    @SerialName("video/mp4")
    MP4,

    /**
     * `application/vnd.apple.mpegurl` — HTTP Live Streaming playlist.
     */
    @SerialName("application/vnd.apple.mpegurl")
    HLS,
}
