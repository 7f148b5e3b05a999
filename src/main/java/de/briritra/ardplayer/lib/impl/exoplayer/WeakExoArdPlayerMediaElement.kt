/*
 * Forwards each player call to an ExoplayerMediaElement held only through a WeakReference, so
 * whoever holds this wrapper, such as a WebView JavaScript bridge reached through the
 * JavascriptInterface annotations, does not keep the target from being garbage collected. Each
 * forwarding method calls weakRef.get() afresh. Once the target is gone, commands do nothing and
 * queries return fallbacks: an empty controller name, false, 0.0 for duration and buffered
 * position, -1.0 for current position and 0f for speed. The reference is never cleared or replaced
 * here, so calls keep reaching the target as long as something else holds it strongly.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import java.lang.ref.WeakReference

class WeakExoArdPlayerMediaElement(
    private val weakRef: WeakReference<ExoplayerMediaElement>
) : ExoplayerMediaElement {
    /**
     * The annotation exposes the method to WebView JavaScript, which calls it on a WebView
     * background thread rather than the main thread; the safe call plus orEmpty turns a collected
     * target into an empty name.
     */
    @android.webkit.JavascriptInterface
    override fun getControllerName(): String =
        weakRef.get()?.getControllerName().orEmpty()

    @android.webkit.JavascriptInterface
    override fun load() {
        weakRef.get()?.load()
    }

    @android.webkit.JavascriptInterface
    override fun pause() {
        weakRef.get()?.pause()
    }

    @android.webkit.JavascriptInterface
    override fun play() {
        weakRef.get()?.play()
    }

    /**
     * A collected target reports that nothing is playing.
     */
    @android.webkit.JavascriptInterface
    @Throws(InterruptedException::class)
    override fun isPlaying(): Boolean =
        weakRef.get()?.isPlaying() ?: false

    @android.webkit.JavascriptInterface
    override fun seekTo(secs: Double) {
        weakRef.get()?.seekTo(secs)
    }

    @android.webkit.JavascriptInterface
    @Throws(InterruptedException::class)
    override fun getDuration(): Double =
        weakRef.get()?.getDuration() ?: 0.0

    /**
     * A collected target reads as -1.0, which no real playback position takes, while duration and
     * buffered position fall back to 0.0.
     */
    @android.webkit.JavascriptInterface
    @Throws(InterruptedException::class)
    override fun getCurrentPosition(): Double =
        weakRef.get()?.getCurrentPosition() ?: -1.0

    @android.webkit.JavascriptInterface
    override fun getPlaybackSpeed(): Float =
        weakRef.get()?.getPlaybackSpeed() ?: 0f

    @android.webkit.JavascriptInterface
    override fun setPlaybackSpeed(speed: Float) {
        weakRef.get()?.setPlaybackSpeed(speed)
    }

    @android.webkit.JavascriptInterface
    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) {
        weakRef.get()?.prepareSubtitle(url, mime, lang, label, kind)
    }

    @android.webkit.JavascriptInterface
    override fun selectSubtitle(language: String, kind: String) {
        weakRef.get()?.selectSubtitle(language, kind)
    }

    @android.webkit.JavascriptInterface
    override fun selectVideoTrack(id: String, label: String, width: Int, height: Int) {
        weakRef.get()?.selectVideoTrack(id, label, width, height)
    }

    @android.webkit.JavascriptInterface
    override fun clearVideoTrackSelection() {
        weakRef.get()?.clearVideoTrackSelection()
    }

    @android.webkit.JavascriptInterface
    override fun addImage(minWidth: Int, url: String) {
        weakRef.get()?.addImage(minWidth, url)
    }

    @android.webkit.JavascriptInterface
    override fun clearImages() {
        weakRef.get()?.clearImages()
    }

    @android.webkit.JavascriptInterface
    override fun prepareMetadata(title: String?, subtitle: String?, publisher: String?, pubDate: String?) {
        weakRef.get()?.prepareMetadata(title, subtitle, publisher, pubDate)
    }

    @android.webkit.JavascriptInterface
    override fun clearSubtitle() {
        weakRef.get()?.clearSubtitle()
    }

    @android.webkit.JavascriptInterface
    override fun selectAudio(language: String, trackId: String?) {
        weakRef.get()?.selectAudio(language, trackId)
    }

    @android.webkit.JavascriptInterface
    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean) {
        weakRef.get()?.setMediaItem(uri, mimetype, title, startTime, isLive)
    }

    @android.webkit.JavascriptInterface
    @Throws(InterruptedException::class)
    override fun getBufferedPosition(): Double =
        weakRef.get()?.getBufferedPosition() ?: 0.0

    @android.webkit.JavascriptInterface
    override fun stop() {
        weakRef.get()?.stop()
    }

    @android.webkit.JavascriptInterface
    override fun suppressEvents() {
        weakRef.get()?.suppressEvents()
    }

    @android.webkit.JavascriptInterface
    override fun reset() {
        weakRef.get()?.reset()
    }

    @android.webkit.JavascriptInterface
    override fun setFillMode(cover: Boolean) {
        weakRef.get()?.setFillMode(cover)
    }

    /**
     * This is already the weak wrapper, so it returns itself instead of wrapping a second time.
     */
    override fun getWeakDelegatingReference(): WeakExoArdPlayerMediaElement = this
    /**
     * Only forwards disposal; the weak reference itself stays set until the target is collected.
     */
    override fun dispose() {
        weakRef.get()?.dispose()
    }
}
