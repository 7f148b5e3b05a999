/*
 * Serializable player error; isCritical flags severity, and info defaults to null.
 */
package de.briritra.ardplayer.lib

import kotlinx.serialization.Serializable

@Serializable
data class ARDPlayerErrorEvent(
    val isCritical: Boolean,
    val message: String,
    val info: String? = null
)
