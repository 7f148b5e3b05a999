/*
 * Sealed base for non-interactive display nodes that hold children and pass the display list and
 * parent links down the tree.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * container node holding child display nodes
 */
@Serializable
public sealed class DisplayContainerNode : DisplayNodeBase(), DisplayNodeHolder {

    override fun setParents(list: DisplayList, parent: DisplayNodeHolder) {
        super.setParents(list, parent)
        // Passes this node rather than the incoming parent, so each child's parent is its direct
        // container.
        children.forEach { it.setParents(list, this) }
    }
}
