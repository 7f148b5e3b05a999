package de.briritra.ardplayer.lib.jsinterface

/**
 * Each value carries single quotes, e.g. "'play'", so it can be spliced into script as a string
 * literal. Removing the quotes would produce an identifier reference.
 */
enum class MediaElementEvents(
    override val jsValue: String
): JsMediaEvent {
    LOADSTART("'loadstart'"),     // when the player is initialized
    CANPLAY("'canplay'"),         // when playback is ready to start
    PLAY("'play'"),               // when play on video, regardless of buffering or not
    PAUSE("'pause'"),             // when pause initiated, regardless of buffering or not
    ERROR("'error'"),             // in case of video player error regardless of buffering
    ENDED("'ended'"),             // when video finished
    TIMEUPDATE("'timeupdate'"),   // during playback; playback progress event
    SEEKING("'seeking'"),         // trick mode click or frame by frame navigation
    SEEKED("'seeked'"),           // same as above
    LOADEDMETADATA("'loadedmetadata'"),
    LOADEDDATA("'loadeddata'"),
    DURATIONCHANGE("'durationchange'"),
    PROGRESS("'progress'"),
    STALLED("'stalled'"),         // Something wrong happened - stalled
    // internal events
    BUFFERSTART("'bufferstart'"), // when buffering starts
    /**
     * BUFFERSTART and BUFFEREND are not HTML media element events; page script must handle them
     * explicitly.
     */
    BUFFEREND("'bufferend'");     // when buffering ends
}
