package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * Example usage:
 *
 * ```kotlin
 * val webConfig = WebConfig(
 *     baseUrl = "https://player.example",
 *     forcedVolumePercent = 0.5
 * )
 * ```
 */
@Serializable
data class WebConfig(
    val baseUrl: String,
    @Deprecated(message = "no longer supported by akamai, will be removed in future versions")
    val hlsOptimizationLevel: HlsOptimizationLevel? = null,
    val forcedVolumePercent: Double? = null,
    val isForcedAutoplay: Boolean? = null,
    val enablePostMessage: Boolean? = null,
    val enableMaturityLogin: Boolean? = null,
    val disablePosterImage: Boolean? = null,
    val disablePosterTitle: Boolean? = null,
    val enableBackButton: Boolean? = null,
    val showBackButtonAsClose: Boolean? = null,
    val allowBackButtonInFullscreen: Boolean? = null,
    val disableBackButtonTitle: Boolean? = null,
    val isAudioSticky: Boolean? = null,
    val isForcedVideoView: Boolean? = null
)
