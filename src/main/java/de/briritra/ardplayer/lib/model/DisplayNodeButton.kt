/*
 * Models a serializable button node with display and accessibility fields, whose click is passed
 * on as an input event through the inherited input type.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name button is what kotlinx.serialization writes as the type discriminator when this
 * node is encoded polymorphically.
 */
@Serializable
@SerialName("button")
data class DisplayNodeButton(
    val pill: Boolean,
    val primary: Boolean,
    val icon: String? = null,
    val endIcon: String? = null,
    val buttonStyle: String? = null,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val disabled: Boolean,
    override val id: String,
) : DisplayNodeInput() {

    /**
     * Dispatches a click event for this button.
     */
    fun click() {
        // Only the event type is passed, and the inherited dispatchEvent handles delivery.
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
