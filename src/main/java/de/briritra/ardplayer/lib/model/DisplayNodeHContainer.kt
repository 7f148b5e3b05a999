/*
 * Describes a serializable container display node holding child nodes and content, plus a centered
 * flag.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic kotlinx serialization, "hContainer" identifies this class instead of its fully
 * qualified name.
 */
@Serializable
@SerialName("hContainer")
data class DisplayNodeHContainer(
    val centered: Boolean,
    override val children: Array<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayContainerNode()
