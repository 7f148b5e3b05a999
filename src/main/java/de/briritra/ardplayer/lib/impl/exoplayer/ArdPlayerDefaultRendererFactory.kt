package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context

import androidx.media3.exoplayer.DefaultRenderersFactory

/**
 * Custom RendererFactory
 *
 * Uses [ArdPlayerBlacklistMediaCodecSelector] on devices where some decoders
 * have to be filtered out.
 */
class ArdPlayerDefaultRendererFactory(ctx: Context) : DefaultRenderersFactory(ctx) {

    init {

        // Only blacklisted devices get the custom selector. All others keep the factory's default
        // MediaCodecSelector.
        if (ArdPlayerBlacklistMediaCodecSelector.isRequired()) {
            this.setMediaCodecSelector(ArdPlayerBlacklistMediaCodecSelector())
        }
    }

}
