/*
 * Describes one user input on a display-list element, which forId points to.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * data and isActive default to null, so decoding accepts input where they are left out.
 */
@Serializable
data class DisplayListInputEvent(
    val forId: String,
    val type: DisplayListInputEventType,
    val data: String? = null,
    val isActive: Boolean? = null
)
