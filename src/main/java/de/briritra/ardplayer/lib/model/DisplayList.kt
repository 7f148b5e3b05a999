/*
 * Models one screen as a serializable tree of display nodes. decodeFromString parses a
 * DisplayListEvent, keeps its data, attaches the player weakly and links each child to its
 * parents. applyUpdate swaps one interactive node by id, then rebuilds copied ancestors up to a
 * new DisplayList, walking upward through parentNode links. dispatchEvent, back and close forward
 * JSON strings to the player, if it is still reachable.
 */
package de.briritra.ardplayer.lib.model

import android.view.View
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.Log
import java.lang.ref.WeakReference
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * @see decodeFromString
 * @see dispatchEvent
 */
@Serializable
data class DisplayList(
    val id: String,
    val title: String,
    val showBack: Boolean,
    override val children: Array<DisplayNodeBase>,
    val focusRequest: String? = null,
    @Transient
    internal var player: WeakReference<AbstractArdPlayer<out View>>? = null
) : DisplayNodeHolder {

    companion object {
        const val TAG = "[DisplayList]"

        /**
         * A null value returns null without parsing; any failure while parsing or linking is
         * rethrown as IllegalArgumentException.
         */
        @JvmStatic
        fun decodeFromString(value: String? = null, forPlayer: AbstractArdPlayer<out View>?): DisplayList? =
            value?.let {
                try {
                    format.run {
                        val event = decodeFromString(DisplayListEvent.serializer(), value)
                        event.data
                    }.apply {
                        player = forPlayer?.let { WeakReference(it) }
                        // Parent links must be set here because applyUpdate climbs the tree
                        // through parentNode.
                        children.forEach { it.setParents(this, this) }
                    }
                } catch (e: Throwable) {
                    throw IllegalArgumentException(e)
                }
            }
    }

    fun applyUpdate(nodeUpdate: DisplayNodeUpdate): DisplayList {
        if (id != nodeUpdate.listId) {
            // ignore update for other list
            return this
        }
        // If no node has the id, the loop never runs and this list is returned unchanged.
        var currentParent: Any? = findElementById(this, nodeUpdate.update.id)
        var replacement: DisplayNodeBase = nodeUpdate.update
        while (currentParent != null) {
            // A node without a parent ends the walk, and this is returned.
            val parent: DisplayNodeHolder = (currentParent as DisplayNodeBase).parentNode ?: break
            // Every child equal to the node being replaced is swapped, compared with ==.
            val newChildren: Array<DisplayNodeBase> =
                parent.children.map { if (it == currentParent) replacement else it }.toTypedArray()
            when (parent) {
                is DisplayList -> {
                    // The copy keeps player but clears focusRequest.
                    val list = parent.copy(children = newChildren, focusRequest = null)
                    // Copies are new objects, so parent links are set again on the new tree.
                    list.children.forEach { it.setParents(list, list) }
                    return list
                }

                is DisplayContainerNode -> replacement = when (parent) {
                    is DisplayNodeHContainer -> parent.copy(children = newChildren)
                    is DisplayNodeScrollingHContainer -> parent.copy(children = newChildren)
                    is DisplayNodeVContainer -> parent.copy(children = newChildren)
                    is DisplayNodeSelectGroup -> parent.copy(children = newChildren)
                }

                is DisplayContainerNodeInteractive -> {
                    replacement = when (parent) {
                        is DisplayNodeUpdatingVContainer -> parent.copy(children = newChildren)
                    }
                }

                else -> {
                    Log.e(TAG, "UNHANDLED UPDATE - unclassified parent")
                    return this
                }
            }
            // Climb one level; replacement is now the rebuilt parent, e.g. a replaced leaf in a
            // VContainer yields a copied VContainer for the next pass.
            currentParent = parent
        }

        return this
    }

    private fun findElementById(parent: DisplayNodeHolder, id: String): DisplayNodeInteractive? {
        fun DisplayNodeBase.checkId(id: String) = this is DisplayNodeInteractive && this.id == id

        // Direct children are checked before any subtree, so the shallowest match at each level
        // wins.
        parent.children.find { it.checkId(id) }?.let { return it as DisplayNodeInteractive }
        return parent.children.firstNotNullOfOrNull {
            if (it is DisplayNodeHolder) findElementById(it, id) else null
        }
    }

    /**
     * Send a JSON-formatted event e.g.
     *    {type: 'someType', payload: 'somePayload'}
     */
    fun dispatchEvent(payload: String) {
        Log.v(TAG, "dispatchEvent $payload")
        // Without a live player, the event is dropped.
        player?.get()?.sendPlayerEvent(payload)
    }

    fun back() = dispatchEvent("""{type: 'BSNative.DisplayList.back'}""")

    fun close() = dispatchEvent("""{type: 'BSNative.DisplayList.close'}""")

}
