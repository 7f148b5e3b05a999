/*
 * Serializable display container node holding an array of child nodes, content text, and optional
 * content selector, CSS class, ARIA label and ARIA role.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When nodes are serialized polymorphically, the serial name scrollingHContainer is the type value
 * that selects this class.
 */
@Serializable
@SerialName("scrollingHContainer")
data class DisplayNodeScrollingHContainer(
    override val children: Array<DisplayNodeBase>,
    override val content: String,
    val contentSelector: String? = null,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayContainerNode()
