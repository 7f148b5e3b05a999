/*
 * Serializable heading node, tagged "h" when encoded, that adds a level to the content, CSS class
 * and ARIA fields every display node carries.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("h")
data class DisplayNodeHeading(
    val level: Int,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayNodeBase()
