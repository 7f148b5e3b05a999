package de.briritra.ardplayer.lib.model

/**
 * set the [ContextMenu] state
 */
public data class ContextMenu(val entries: List<ContextMenuButton>)
