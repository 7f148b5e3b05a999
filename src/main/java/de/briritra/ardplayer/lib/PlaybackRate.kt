package de.briritra.ardplayer.lib

/**
 * A enum containing a collection of permitted playback speeds
 */
public enum class PlaybackRate(internal val rate: Float) {
    /**
     * rate multiplies normal speed, so 0.25 plays at a quarter.
     */
    RATE_0_25(0.25f),
    RATE_0_5(0.5f),
    RATE_0_75(0.75f),
    RATE_1(1.0f),
    RATE_1_25(1.25f),
    RATE_1_5(1.5f),
    RATE_1_75(1.75f),
    RATE_2(2.0f)
}
