/*
 * Declares what an Exoplayer media element must support: loading a media item, choosing video,
 * audio and subtitle tracks, thumbnail images, metadata, and stop/reset. The default weak
 * delegating reference wraps the element in a WeakReference, so whoever holds it does not keep the
 * element alive.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement

import java.lang.ref.WeakReference

interface ExoplayerMediaElement : ArdPlayerMediaElement<ExoplayerMediaElement> {
    override fun getWeakDelegatingReference(): WeakExoArdPlayerMediaElement =
        WeakExoArdPlayerMediaElement(WeakReference(this))

    fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean)
    fun setFillMode(cover:Boolean)
    fun selectVideoTrack(id: String, label: String, width: Int, height: Int)
    fun selectAudio(language: String, trackId : String?)
    fun selectSubtitle(language: String, kind: String)
    fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String)
    fun clearSubtitle()
    fun clearVideoTrackSelection()
    fun addImage(minWidth: Int, url: String)
    fun clearImages()

    /**
     * Declared to throw InterruptedException, so callers must handle the calling thread being
     * interrupted.
     */
    @Throws(InterruptedException::class)
    fun getBufferedPosition(): Double
    fun prepareMetadata(title: String?, subtitle: String?, publisher: String?, pubDate: String?)
    fun stop()

    fun reset()

    fun suppressEvents()
}
