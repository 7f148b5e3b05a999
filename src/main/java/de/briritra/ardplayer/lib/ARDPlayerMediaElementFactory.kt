package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper

/**
 * Creates the media element used by a player.
 */
internal fun interface ARDPlayerMediaElementFactory {
    /**
     * Declared to throw InterruptedException so Java callers must handle an interrupted creation.
     */
    @Throws(InterruptedException::class)
    fun createMediaElement(
        owner: AbstractArdPlayer<*>,
        uiThread: Thread,
        dispatchEvent: (String, String?) -> Unit
    ): ThreadSafeMediaElementWrapper<*>?
}
