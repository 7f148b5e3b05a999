/*
 * Removes a device-specific set of decoder names from the default decoder list, so the player
 * never picks those decoders. The set is built once from Build.DEVICE when the companion object is
 * initialized. isRequired lets the renderer factory install this selector only when the set is
 * non-empty.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Build

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import java.util.ArrayList

class ArdPlayerBlacklistMediaCodecSelector : MediaCodecSelector {

    companion object {

        private val blacklist: List<String> = createBlacklist()

        private const val ANDROID_AVC_SW_DECODER = "c2.android.avc.decoder"

        // Only the "gta4l" / "gta4lwifi" devices get the Android AVC decoder excluded
        private fun createBlacklist(): List<String> {
            return when (Build.DEVICE) {
                "gta4l", "gta4lwifi" -> listOf(ANDROID_AVC_SW_DECODER)
                else -> emptyList()
            }
        }

        fun isRequired() = blacklist.isNotEmpty()
    }

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): MutableList<MediaCodecInfo> {
        val list = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        // Matches on the exact decoder name and keeps the default order, e.g. [hw.avc,
        // c2.android.avc.decoder] on gta4l becomes [hw.avc]; on other devices the list passes
        // through unchanged.
        val filter = list.filterNot { blacklist.contains(it.name) }
        // The filtered result is copied into an ArrayList because the override must return a
        // MutableList.
        return ArrayList(filter)
    }

}
