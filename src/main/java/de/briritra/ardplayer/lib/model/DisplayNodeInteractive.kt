/*
 * Sealed base for display nodes with an id, which links focus and input events to the top-level
 * display list.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
sealed class DisplayNodeInteractive : DisplayNodeBase() {
    abstract val id: String

    override val isFocusRequested get() = displayListTop?.focusRequest == id

    internal fun dispatchEvent(
        type: DisplayListInputEventType, data: String? = null, isActive: Boolean? = null
    ) {
        // Does nothing when displayListTop is null; otherwise the event is serialized with format
        // and sent as a string.
        displayListTop?.dispatchEvent(
            format.encodeToString(
                DisplayListInputEvent(id, type, data, isActive)
            )
        )
    }
}
