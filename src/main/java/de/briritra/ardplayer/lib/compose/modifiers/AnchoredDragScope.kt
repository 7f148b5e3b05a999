package de.briritra.ardplayer.lib.compose.modifiers

/**
 * The scope within which a drag action can be performed.
 */
interface AnchoredDragScope {
    /**
     * Drag to a pixel [newOffset].
     */
    fun dragTo(newOffset: Float, lastKnownVelocity: Float = 0f)
}
