package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Display container node, serialized under the type name "vContainer".
 */
@SerialName("vContainer")
@Serializable
data class DisplayNodeVContainer(
    val centered: Boolean = false,
    override val children: Array<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null
) : DisplayContainerNode()
