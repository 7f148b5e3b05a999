/*
 * A serializable container node whose serialized type name is "updatingVContainer".
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("updatingVContainer")
@Serializable
data class DisplayNodeUpdatingVContainer(
    val centered: Boolean = false,
    override val id: String,
    override val children: Array<DisplayNodeBase>,
    override val content: String,
    override val cssClass: String? = null,
    override val ariaLabel: String? = null,
    override val ariaRole: String? = null,
) : DisplayContainerNodeInteractive()
