/*
 * Describes one subtitle track by its language code, kind and label, and whether it is active.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleTrack(
    val languageCode: String,
    val kind: SubtitleKind,
    val active: Boolean,
    val label: String
)
