/*
 * Describes a teaser display node decoded with kotlinx.serialization; its three methods each pass
 * one input event type to the inherited dispatchEvent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic decoding, the type name "teaser" selects this class.
 */
@SerialName("teaser")
@Serializable
data class DisplayNodeTeaser(
    val image: String,
    val duration: String? = null,
    val byline: List<String>? = null,
    override val content: String,
    override val id: String,
    val timer: Int? = null,
    val availability: String? = null,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayNodeInteractive() {

    /**
     * Sends CLICK; the impression and timer methods below follow the same pattern.
     */
    fun click() {
        this.dispatchEvent(DisplayListInputEventType.CLICK)
    }

    fun impression() {
        this.dispatchEvent(DisplayListInputEventType.IMPRESSION)
    }

    fun timerFired() {
        this.dispatchEvent(DisplayListInputEventType.TIMER)
    }

}
