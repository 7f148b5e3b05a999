/*
 * Builds a subtitle track configuration from the given format, language, label, kind and URL, and
 * appends it to the wrapper's subtitle list. Unlike the other tasks, it does the work in place on
 * the thread that runs it instead of posting to a handler, and it holds the shared permit the
 * whole time.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.SubtitleKind
import java.util.concurrent.Semaphore

internal class PrepareSubtitleRunnable(private val semaphore: Semaphore, private val mime: String, private val lang: String, private val label: String, private val kind: String, private val url: String, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        semaphore.acquire()
        try {
            // Maps short format names to MIME types; any other name becomes text/<name>, so "srt"
            // gives "text/srt".
            val finalMime = when (mime) {
                "ebutt" -> MimeTypes.APPLICATION_TTML
                "vtt" -> MimeTypes.TEXT_VTT
                "mp4vtt" -> "application/x-mp4-vtt"
                else -> "text/$mime"
            }
            Log.v("[JSExoWrapper][SUB]", "add subtitle $lang (${mime}) - $label - $kind => $url")
            // Only the closed-captions kind gets the describes-music-and-sound role flag; every
            // other kind gets no role flags, and no selection flags are set.
            wrapper.subtitles.add(MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(finalMime)
                .setLanguage(lang)
                .setLabel(label)
                .setRoleFlags(if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal) C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND else 0)
                .setSelectionFlags(0)
                .build())
        } finally {
            // Released in finally, so a bad URL or a builder error still frees the permit, and no
            // entry is added.
            semaphore.release()
        }
    }
}
