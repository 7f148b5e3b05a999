/*
 * Sealed base for interactive input nodes, adding an abstract disabled flag.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
sealed class DisplayNodeInput : DisplayNodeInteractive() {
    abstract val disabled: Boolean
}
