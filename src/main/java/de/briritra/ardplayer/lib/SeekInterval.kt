package de.briritra.ardplayer.lib

/**
 * A enum containing a collection of permitted fast forward and reverse steps
 */
public enum class SeekInterval(internal val interval: Int) {
    /**
     * Each interval value matches the number in its name.
     */
    INTERVAL_10(10),
    INTERVAL_15(15),
    INTERVAL_30(30),
    INTERVAL_60(60),
    INTERVAL_90(90)
}
