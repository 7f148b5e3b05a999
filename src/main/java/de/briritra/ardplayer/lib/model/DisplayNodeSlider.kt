/*
 * Describes a serializable slider node with a numeric range, a starting value and optional icons,
 * and passes user value changes on as slider events through the inherited dispatch.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "slider" tags this subtype during polymorphic serialization.
 */
@SerialName("slider")
@Serializable
data class DisplayNodeSlider(
    val min: Double,
    val max: Double,
    val initial: Double,
    val icon: String? = null,
    val endIcon: String? = null,
    val disabled: Boolean? = null,

    override val content: String,
    override val id: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,

    ) : DisplayNodeInteractive() {

    fun valueChange(value: Double, isDragging: Boolean) {
        // The value is sent in its string form, so 0.5 becomes "0.5", together with the dragging
        // flag.
        dispatchEvent(DisplayListInputEventType.SLIDER_VALUE_CHANGE, value.toString(), isDragging)
    }
}
