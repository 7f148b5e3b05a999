/*
 * Serializable holder for an optional EPG entry and an optional clip, each null when absent.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

@Serializable
data class EPGData(
  val epg: EPG? = null,
  val clip: Clip? = null,
) {
  /**
   * No field has a default, so decoding fails if any is missing.
   */
  @Serializable
  data class EPG(
    val title: String,
    val subtitle: String,
    val synopsis: String,
    val image: String,
  )

  @Serializable
  data class Clip(
    val title: String,
    val type: String,
  )
}
