/*
 * Contract for display nodes that hold an array of child nodes.
 */
package de.briritra.ardplayer.lib.model

interface DisplayNodeHolder {
    val children: Array<DisplayNodeBase>
}
