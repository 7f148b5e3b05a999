/*
 * Describes a jump-mark display node: required content and id, plus optional text, image, icon,
 * EPG, selection and accessibility fields, with a click that reports itself through the inherited
 * event dispatch.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "jumpmark" is the type name used when this node is serialized polymorphically; fields defaulting
 * to null may be absent from input.
 */
@Serializable
@SerialName("jumpmark")
data class DisplayNodeJumpmark(
    override val content: String,
    val subtitle: String? = null,
    val synopsis: String? = null,
    val image: String? = null,
    val isEPG: Boolean? = null,
    val isSelected: Boolean? = null,
    val gutterIconUrl: String? = null,
    val gutterIconA11yDescription: String? = null,
    val highlightIconUrl: String? = null,
    val highlightIconA11yDescription: String? = null,
    val highlightTime: String? = null,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
    override val id: String
): DisplayNodeInteractive() {
    /**
     * Changes no fields here; only forwards CLICK to dispatchEvent.
     */
    fun click() {
        dispatchEvent(DisplayListInputEventType.CLICK)
    }
}
