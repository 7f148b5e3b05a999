/*
 * Sealed base for interactive display nodes that hold children, wiring parents exactly as
 * DisplayContainerNode does.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * interactive container node holding child display nodes
 */
@Serializable
public sealed class DisplayContainerNodeInteractive : DisplayNodeInteractive(), DisplayNodeHolder {

    override fun setParents(list: DisplayList, parent: DisplayNodeHolder) {
        // Sets this node's own list and parent first, then recurses through nested containers.
        super.setParents(list, parent)
        children.forEach { it.setParents(list, this) }
    }
}
