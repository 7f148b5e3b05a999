/*
 * Decodes a list id paired with an interactive node from a string through the shared `format`.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class DisplayNodeUpdate(val listId: String, val update: DisplayNodeInteractive) {
    companion object {
        @JvmStatic
        fun decodeFromString(value: String?): DisplayNodeUpdate? {
            // Null input returns null, and any decode failure is rethrown as an
            // IllegalArgumentException that wraps the cause.
            return value?.let {
                try {
                    format.decodeFromString<DisplayNodeUpdate>(it)
                } catch (e: Throwable) {
                    throw IllegalArgumentException(e)
                }
            }
        }
    }
}
