package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Generic player configuration; every value is optional.
 * @param isTimeRemainingDisplay Show time remaining (true) or duration (false)
 * @param isShowSubtitleAtStart Show subtitles initially
 * @param isDvrEnabled DVR on/off
 * @param imageTemplateConfig Image template configurations
 */
@Serializable
data class GenericConfig(
  val isTimeRemainingDisplay: Boolean? = null,
  val isShowSubtitleAtStart: Boolean? = null,
  val isAutoplay: Boolean? = null,
  val isMuted: Boolean? = null,
  val vodStartSeconds: Double? = null,
  val vodEndSeconds: Double? = null,
  val vodInitialPlayheadSeconds: Double? = null,
  val isDvrEnabled: Boolean? = null,
  val volumePercent: Double? = null,
  val imageTemplateConfig: ImageTemplateConfig? = null
)
