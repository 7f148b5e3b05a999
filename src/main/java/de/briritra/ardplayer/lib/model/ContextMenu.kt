package de.briritra.ardplayer.lib.model

import kotlinx.serialization.encodeToString

/**
 * set the [ContextMenu] state
 */
public data class ContextMenu(val entries: List<ContextMenuButton>)

/**
 * JavaScript event for setting the ContextMenu state
 */
public fun ContextMenu?.encodeEvent(): String {
    // A null menu still yields a setMenu event, with entries: [].
    val buttons = this?.entries ?: emptyList()
    return "{type: 'DynamicMenu.setMenu', entries: " +
        buttons.joinToString(prefix = "[", postfix = "]") {
            format.encodeToString(it)
        } + " }"
}
