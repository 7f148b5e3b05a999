/*
 * Sealed serializable base for display nodes, giving each its text, CSS class and ARIA role and
 * label, plus links to its list and holder that only setParents assigns.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class DisplayNodeBase {
    /**
     * Skipped by serialization, so after decoding both links stay null until setParents is called
     * again.
     */
    @Transient
    internal var displayListTop: DisplayList? = null
        private set

    @Transient
    internal var parentNode: DisplayNodeHolder? = null
        private set

    open val isFocusRequested: Boolean = false

    // Links this node to the list it belongs to and its enclosing holder
    internal open fun setParents(
        list: DisplayList,
        parent: DisplayNodeHolder
    ) {
        displayListTop = list
        parentNode = parent
    }

    abstract val content: String
    abstract val cssClass: String?
    abstract val ariaRole: String?
    abstract val ariaLabel: String?
}
