/*
 * Holds a serializable display node that groups child nodes with text content and optional CSS
 * class and ARIA attributes, as a DisplayContainerNode.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized polymorphically, "selectGroup" is the type discriminator value that selects this
 * class.
 */
@Serializable
@SerialName("selectGroup")
data class DisplayNodeSelectGroup(
    override val children: Array<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayContainerNode() {

}
