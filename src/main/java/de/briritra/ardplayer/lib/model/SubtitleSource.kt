/*
 * Pairs a subtitle format with a URL that defaults to null when absent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleSource(
    val kind: SubtitleFormat,
    val url: String? = null,
)
