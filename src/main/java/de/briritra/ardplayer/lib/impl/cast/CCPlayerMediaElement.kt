/*
 * Declares the cast-side media element: callers pass metadata, a media item, images, audio and
 * subtitle choices, and can stop playback. getWeakDelegatingReference returns a
 * WeakCCPlayerMediaElement instead of the element itself, so whoever holds that delegate does not
 * keep this element strongly reachable.
 */
package de.briritra.ardplayer.lib.impl.cast

import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.model.StreamMedia
import java.lang.ref.WeakReference

public interface CCPlayerMediaElement : ArdPlayerMediaElement<CCPlayerMediaElement> {

    public fun prepareMetadata(title: String?, subtitle: String?, publisher: String?,
                               pubDate: String?)

    /**
     * mediaStream is nullable, while uri, mimetype and title must be given; startTime is passed as
     * a Double.
     */
    public fun setMediaItem(uri: String, mimetype: String, title: String,
                            startTime: Double, isLive: Boolean,
                            mediaStream: StreamMedia?)

    public fun addImage(minWidth: Int, url: String)

    public fun selectAudio(language: String, id: String)

    /**
     * Subtitle tracks take source, mime type and labels here, while selectSubtitle picks by
     * language and kind only.
     */
    public fun prepareSubtitle(url: String, mime: String, lang: String, label: String,
                               kind: String)

    public fun stop()

    public fun clearSubtitle()

    public fun selectSubtitle(language: String, kind: String)

    /**
     * Wraps this element in a delegate that only holds a weak reference to it.
     */
    override fun getWeakDelegatingReference(): CCPlayerMediaElement =
        WeakCCPlayerMediaElement(WeakReference(this))
}
