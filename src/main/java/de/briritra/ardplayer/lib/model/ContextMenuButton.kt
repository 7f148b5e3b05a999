package de.briritra.ardplayer.lib.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * serializable representation of a context menu entry
 */
@Serializable
public data class ContextMenuButton(
    val title: String,
    val icon: String,
    @Transient val callback: (() -> Unit)? = null
) {
    /**
     * unique identifier used to call the callback
     */
    internal val id: String = UUID.randomUUID().toString()
}
