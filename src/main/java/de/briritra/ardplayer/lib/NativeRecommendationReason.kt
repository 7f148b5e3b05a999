package de.briritra.ardplayer.lib

/**
 * Passed to RecommendationHandler to say why recommendations are requested.
 */
public enum class NativeRecommendationReason {
    /**
     * The current clip has reached the end (i.e. the playback has stopped)
     */
    CLIP_ENDED,
    /**
     * The user has interacted with the playback UI
     */
    USER_INTERACTION
}
