/*
 * Playback control contract for a media element. The self-referencing type parameter lets
 * getWeakDelegatingReference return the implementing type itself. The state queries may throw
 * InterruptedException, so callers must handle it.
 */
package de.briritra.ardplayer.lib.jsinterface

interface ArdPlayerMediaElement<T: ArdPlayerMediaElement<T>> {

    // base element functionality
    fun getControllerName(): String
    fun load()
    fun pause()
    fun play()

    fun getWeakDelegatingReference(): T
    fun dispose()

    // current state of playback
    @Throws(InterruptedException::class)
    fun isPlaying(): Boolean
    fun seekTo(secs: Double)
    @Throws(InterruptedException::class)
    fun getDuration(): Double
    @Throws(InterruptedException::class)
    fun getCurrentPosition(): Double
    fun getPlaybackSpeed(): Float
    fun setPlaybackSpeed(speed: Float)
}
