package de.briritra.ardplayer.lib

/**
 *
 * @property typeString String: Event-Name, wie er vom Player gesendet wird
 */
enum class ArdPlayerEvents( internal val typeString: String) {
    /**
     * Alle Player-Events; nur für Testzwecke, ansonsten nicht empfohlen
     */
    EXTENSION_EVENT("*"),


    ////////////////////////////
    ///// PLAYER-EVENTS
    ////////////////////////////
    INIT("Player.EVENT_INIT"),

    /**
     * Wird mit initialer RecommendationData geliefert
     */
    READY("Player.EVENT_READY"),
    /*
        P1 = oldState
        P2 = newState
    * */
    /**
     * The status of the player has changed. Possible values (json.P2) are:
     * "paused" the stream has been paused. Automatically called when STOP_STREAM is fired
     * "playing" the stream is playing. Called directly before PLAY_STREAM is fired
     * "stopped" the stream has been stopped
     */
    STATUS_CHANGE("Player.EVENT_STATUS_CHANGE"),
    /**
     * The quality of the player (video/audio bitrate) has changed. This'd get sent by, for example:
     * the automatic quality ladder internal processes, user-triggered quality changes and
     * auto-adapted qualities caused by rebuffering.
     */
    QUALITY_CHANGE("Player.EVENT_QUALITY_CHANGE"),
    /**
     * Streamer or Player errors occur
     */
    ERROR("Player.EVENT_ERROR"),

    /**
     * This is not the super event STREAM_LOAD further down. The two carry different type strings
     * and are separate events.
     */
    LOAD_STREAM("Player.EVENT_LOAD_STREAM"),
    /**
     * When the player tech is chromecast, this event will be dispatched once chromecast has received it's first frame.
     */
    INITIAL_FRAME("Player.EVENT_INITIAL_FRAME"),

    PLAY_STREAM("Player.EVENT_PLAY_STREAM"),

    /**
     * wird ausgelöst, wenn der Startstream nur eine Playliste mit mehreren Items beinhaltet, aber nicht geautostartet werden darf, z.B. im Mehrfachplayer
     * die eigentliche Logik wird von der App bestimmt
     */
    AUTOPLAY_STREAM_PROHIBITED("Player.EVENT_AUTOPLAY_STREAM_PROHIBITED"),

    END_STREAM("Player.EVENT_END_STREAM"),

    PAUSE_STREAM("Player.EVENT_PAUSE_STREAM"),
    /**
     * Das Seeking wird im Zusammenhang mit VOD-Streams gedacht. Ein direkter Infoscreen-Seek ist bei DVR-Streams nicht vorgesehen.
     */
    SEEK_START("Player.EVENT_SEEK_START"),

    SEEK_END("Player.EVENT_SEEK_END"),

    STOP_STREAM("Player.EVENT_STOP_STREAM"),

    BUFFERING("Player.EVENT_BUFFERING"),
    /*
    *  P1 = previousState
    *  P2 = currentState
    * */
    DVR_CHANGE("Player.EVENT_DVR_CHANGE"),

    /**
     * This string has no EVENT_ prefix, unlike the entries above it. It must match the name the
     * player sends exactly, so keep it as written.
     */
    PLAYBACK_RATE_CHANGE("Player.PLAYBACK_RATE_CHANGE"),

    UPDATE_STREAM_TIME("Player.EVENT_UPDATE_STREAM_TIME"),

    UPDATE_STREAM_DURATION("Player.EVENT_UPDATE_STREAM_DURATION"),

    KEYBOARD_RELEASE("Player.EVENT_KEYBOARD_RELEASE"),

    CTRLBAR_FADEOUT("Player.EVENT_CTRLBAR_FADEOUT"),

    CTRLBAR_FADEIN("Player.EVENT_CTRLBAR_FADEIN"),

    SHOW_OPTIONS("Player.EVENT_SHOW_OPTIONS"),

    /**
     * From here to the end of the player events, the strings drop the EVENT_ prefix. Each must
     * still equal the player's event name character for character.
     */
    VIEW_RESTORE_DEFAULTS("Player.VIEW_RESTORE_DEFAULTS"),

    SETUP_VIEW("Player.SETUP_VIEW"),

    SETUP_VIEW_COMPLETE("Player.SETUP_VIEW_COMPLETE"),

    VIEWPORT_RESIZE("Player.VIEWPORT_RESIZE"),
    TOGGLE_FULLSCREEN("Player.TOGGLE_FULLSCREEN"),



    AUDIO_TRACK_LIST_CHANGED("Player.AUDIO_TRACK_LIST_CHANGED"),

    CURRENT_AUDIO_TRACK_CHANGED("Player.CURRENT_AUDIO_TRACK_CHANGED"),

    MATURITY_LOGIN("Player.MATURITY_LOGIN"),

    BACK_BUTTON_PRESSED("Player.BACK_BUTTON_PRESSED"),

    MINIMIZE_BUTTON_PRESSED("Player.MINIMIZE_BUTTON_PRESSED"),

    POSTER_FRAME_PRESSED("Player.POSTER_FRAME_PRESSED"),



    ////////////////////////////
    ///// IA-EVENTS
    ////////////////////////////
    IA_MOUSE_SUBTITLE_ACTIVATION("ia_mouse_subtitle_activation"),
    IA_MOUSE_SUBTITLE_DEACTIVATION("ia_mouse_subtitle_deactivation"),
    IA_MOUSE_VOLUME_MUTE("ia_mouse_volume_mute"),
    IA_MOUSE_VOLUME_UNMUTE("ia_mouse_volume_unmute"),
    IA_MOUSE_VOLUME_CHANGE("ia_mouse_volume_change"),

    /**
     * Scrubbar events come in three directions: forward, rewind, and rewind during timeshift. Each
     * direction has its own string.
     */
    IA_MOUSE_SCRUBBAR_CHANGE_POSITION_FORWARD("ia_mouse_scrubbar_change_position_forward"),
    IA_MOUSE_SCRUBBAR_CHANGE_POSITION_REWIND("ia_mouse_scrubbar_change_position_rewind"),
    IA_MOUSE_SCRUBBAR_CHANGE_POSITION_REWIND_TIMESHIFT("ia_mouse_scrubbar_change_position_rewind_timeshift"),

    IA_MOUSE_FULLSCREEN_ACTIVATION_BUTTON("ia_mouse_fullscreen_activation_button"),
    IA_MOUSE_FULLSCREEN_DEACTIVATION_BUTTON("ia_mouse_fullscreen_deactivation_button"),

    IA_MOUSE_PLAY_BUTTON("ia_mouse_play_button"),
    IA_MOUSE_PLAY_VIEWPORT("ia_mouse_play_viewport"),

    IA_MOUSE_PAUSE_BUTTON("ia_mouse_pause_button"),
    IA_MOUSE_PAUSE_VIEWPORT("ia_mouse_pause_viewport"),

    IA_MOUSE_PLAY_AGAIN_BUTTON("ia_mouse_play_again_button"),
    IA_MOUSE_PLAY_AGAIN_VIEWPORT("ia_mouse_play_again_viewport"),

    IA_MOUSE_QUALITY_CHANGE("ia_mouse_quality_change"),

    IA_KEY_SUBTITLE_ACTIVATION("ia_key_subtitle_activation"),
    IA_KEY_SUBTITLE_DEACTIVATION("ia_key_subtitle_deactivation"),

    IA_KEY_AUDIODESCRIPTION_ACTIVATION("ia_key_audiodescription_activation"),
    IA_KEY_AUDIODESCRIPTION_DEACTIVATION("ia_key_audiodescription_deactivation"),

    IA_KEY_SIGN_LANGUAGE_ACTIVATION("ia_key_sign_language_activation"),
    IA_KEY_SIGN_LANGUAGE_DEACTIVATION("ia_key_sign_language_deactivation"),

    IA_KEY_VOLUME_MUTE("ia_key_volume_mute"),
    IA_KEY_VOLUME_UNMUTE("ia_key_volume_unmute"),

    IA_KEY_VOLUME_CHANGE("ia_key_volume_change"),

    IA_KEY_SCRUBBAR_CHANGE_POSITION_FORWARD("ia_key_scrubbar_change_position_forward"),
    IA_KEY_SCRUBBAR_CHANGE_POSITION_REWIND("ia_key_scrubbar_change_position_rewind"),
    IA_KEY_SCRUBBAR_CHANGE_POSITION_REWIND_TIMESHIFT("ia_key_scrubbar_change_position_rewind_timeshift"),

    /**
     * The key play events have no button and viewport split, unlike the matching mouse events.
     */
    IA_KEY_PLAY("ia_key_play"),
    IA_KEY_PAUSE("ia_key_pause"),
    IA_KEY_PLAY_AGAIN("ia_key_play_again"),

    IA_KEY_QUALITY_CHANGE("ia_key_quality_change"),


    ////////////////////////////
    ///// SUPER-EVENTS
    ////////////////////////////
    STREAM_LOAD("stream_load"),
    /**
     * This is a separate event from SUPER_INITIAL_PLAY below, with its own type string.
     */
    INTERACTION_INITIAL_PLAY("interaction_initial_play"),
    CLIP_ENDED("clip_ended"),

    /**
     * The type string starts with a capital S, unlike every other super event. It has to stay that
     * way to equal the name the player sends.
     */
    STREAM_ERROR("Stream_error"),

    PLAYER_LOADING("player_loading"),
    /**
     * The enum name and the type string differ here, because the string ends in "unloading", not
     * "unload". Look it up by the string when matching incoming names.
     */
    PLAYER_UNLOAD("player_unloading"),

    SUPER_SUBTITLE_ACTIVATION("super_subtitle_activation"),
    SUPER_SUBTITLE_DEACTIVATION("super_subtitle_deactivation"),
    SUPER_SUBTITLE_UNAVAILABLE("super_subtitle_unavailable"),

    SUPER_AUDIODESCRIPTION_ACTIVATION("super_audiodescription_activation"),
    SUPER_AUDIODESCRIPTION_DEACTIVATION("super_audiodescription_deactivation"),
    SUPER_AUDIODESCRIPTION_UNAVAILABLE("super_audiodescription_unavailable"),
    SUPER_AUDIOSTREAM_CHANGE("super_audiostream_change"),

    SUPER_SIGN_LANGUAGE_ACTIVATION("super_sign_language_activation"),
    SUPER_SIGN_LANGUAGE_DEACTIVATION("super_sign_language_deactivation"),
    SUPER_SIGN_LANGUAGE_UNAVAILABLE("super_sign_language_unavailable"),

    SUPER_VOLUME_MUTE("super_volume_mute"),
    SUPER_VOLUME_UNMUTE("super_volume_unmute"),

    SUPER_VOLUME_CHANGE("super_volume_change"),

    /**
     * The super scrubbar events have no rewind-timeshift variant, unlike the mouse and key groups.
     */
    SUPER_SCRUBBAR_CHANGE_POSITION_FORWARD("super_scrubbar_change_position_forward"),
    SUPER_SCRUBBAR_CHANGE_POSITION_REWIND("super_scrubbar_change_position_rewind"),

    SUPER_PLAY("super_play"),
    SUPER_PAUSE("super_pause"),
    SUPER_REPLAY("super_replay"),
    SUPER_INITIAL_PLAY("super_initial_play"),

    SUPER_QUALITY_CHANGE("super_quality_change"),

    SUPER_BACK_TO_LIVE("super_back_to_live"),

    SUPER_DVR_ACTIVE("super_dvr_active"),

    /**
     * This is the last entry and has no trailing comma, so add one before appending further
     * events.
     */
    SUPER_PLAYHEAD_POSITION("super_playhead_position")

}
