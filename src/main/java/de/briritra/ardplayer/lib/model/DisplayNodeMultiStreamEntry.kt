/*
 * Describes one entry of a multi-stream list (selection flag, image, start and end time) as
 * serializable data, recorded under the serial name "multiStreamEntry"; click() passes a CLICK
 * event on to dispatchEvent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An entry of the multi-stream list.
 */
@Serializable
@SerialName("multiStreamEntry")
data class DisplayNodeMultiStreamEntry(
    override val id: String,
    override val content: String,
    val isSelected: Boolean,
    val image: String,
    val startTime: String,
    val endTime: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayNodeInteractive() {

    /**
     * Triggers a CLICK event.
     */
    fun click() {
        // Only the CLICK type is passed; since every property is a val, isSelected is not changed
        // here.
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
