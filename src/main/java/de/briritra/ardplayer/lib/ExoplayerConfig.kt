package de.briritra.ardplayer.lib

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.MediaSource

/**
 * Process-wide settings shared by every reader of this object. Nullable fields use the
 * weakReference() delegate, while tunnelingEnabled and handleAudioFocus are stored directly.
 */
object ExoplayerConfig {
    /**
     * Sets whether Exoplayer uses Tunneling for playback. Default is off.
     */
    var tunnelingEnabled = false

    /**
     * Nullable. If present, this set the renderers factory used by Exoplayer.
     */
    var renderersFactory: FactoryProvider<RenderersFactory>? by weakReference()

    /**
     * Nullable. If present, this set the media source factory used by Exoplayer.
     */
    var mediaSourceFactory: FactoryProvider<MediaSource.Factory>? by weakReference()

    /**
     * Nullable. If present, this set the load control used by Exoplayer.
     */
    var loadControl: LoadControl? by weakReference()

    /**
     * Nullable. If present, this set the audio attributes used by Exoplayer.
     */
    var audioAttributes: AudioAttributes? by weakReference()

    /**
     * Defaults to true. Controls whether the AudioFocus is handled automatically by exoplayer.
     */
    var handleAudioFocus = true

    /**
     * Map a media identifier to a [MediaItem].
     */
    var mediaItemMapper: ((mediaId: String) -> MediaItem)? by weakReference()

    /**
     * Nullable. If present, this set the asset loader used for media metadata.
     */
    internal var assetLoader: ARDPlayerAssetLoader? by weakReference()
}
