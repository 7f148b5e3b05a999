/*
 * Holds media tracking fields for kotlinx serialization; every field has a default, so decoding
 * succeeds when keys are absent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class ATIMediaObject(
    val action: String = "",
    val playerId: String = "",
    val mediaLabel: String = "",
    val mediaLevel2: String = "",
    val mediaTheme1: String? = null,
    val mediaTheme2: String? = null,
    val mediaTheme3: String? = null,
    val isBuffering: Boolean? = null,
)
