/*
 * Wraps a CCPlayerMediaElement in a weak reference so that page script can reach it through a
 * WebView JavaScript bridge without the wrapper keeping the player reachable. Each method looks up
 * the referent and forwards the call with its arguments unchanged. Once the player has been
 * collected, commands do nothing and queries return fixed fallback values, so script calls never
 * see a null.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.webkit.JavascriptInterface
import de.briritra.ardplayer.lib.model.StreamMedia
import java.lang.ref.WeakReference

internal class WeakCCPlayerMediaElement(private val weakRef: WeakReference<CCPlayerMediaElement>) : CCPlayerMediaElement {

	@JavascriptInterface
	override fun getControllerName(): String = weakRef.get()?.getControllerName() ?: ""

	@JavascriptInterface
	override fun load() {
		weakRef.get()?.load()
	}

	@JavascriptInterface
	override fun pause() {
		weakRef.get()?.pause()
	}

	@JavascriptInterface
	override fun play() {
		weakRef.get()?.play()
	}

	@JavascriptInterface
	@Throws(InterruptedException::class)
	override fun isPlaying(): Boolean {
			// A collected player reads as not playing.
			val player = weakRef.get() ?: return false

			return player.isPlaying()
		}

	@JavascriptInterface
	override fun seekTo(secs: Double) {
		weakRef.get()?.seekTo(secs)
	}

	@JavascriptInterface
	@Throws(InterruptedException::class)
	override fun getDuration(): Double {
			// Duration falls back to 0.0 when no player remains.
			val player = weakRef.get() ?: return 0.0

			return player.getDuration()
		}

	@JavascriptInterface
	@Throws(InterruptedException::class)
	override fun getCurrentPosition(): Double {
			// Position falls back to -1.0 rather than 0.0, which keeps a missing player apart from
			// a valid start position.
			val player = weakRef.get() ?: return -1.0

			return player.getCurrentPosition()
		}

	@JavascriptInterface
	override fun getPlaybackSpeed(): Float {
			// Playback speed falls back to 0f with no player.
			val player = weakRef.get() ?: return 0f

			return player.getPlaybackSpeed()
		}
	@JavascriptInterface
	override fun setPlaybackSpeed(speed: Float) {
			weakRef.get()?.let { it.setPlaybackSpeed(speed) }
		}

	@JavascriptInterface
	override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean, mediaStream: StreamMedia?) {
		weakRef.get()?.setMediaItem(uri, mimetype, title, startTime, isLive, mediaStream)
	}

	@JavascriptInterface
	override fun stop() {
		weakRef.get()?.stop()
	}

	@JavascriptInterface
	override fun addImage(minWidth: Int, url: String) {
		weakRef.get()?.addImage(minWidth, url)
	}

	@JavascriptInterface
	override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) {
		weakRef.get()?.prepareSubtitle(url, mime, lang, label, kind)
	}

	@JavascriptInterface
	override fun prepareMetadata(title: String?, subtitle: String?, publisher: String?, pubDate: String?) {
		weakRef.get()?.prepareMetadata(title, subtitle, publisher, pubDate)
	}

	@JavascriptInterface
	override fun selectSubtitle(language: String, kind: String) {
		weakRef.get()?.selectSubtitle(language, kind)
	}

	@JavascriptInterface
	override fun clearSubtitle() {
		weakRef.get()?.clearSubtitle()
	}

	@JavascriptInterface
	override fun selectAudio(language: String, id: String) {
		weakRef.get()?.selectAudio(language, id)
	}

	/**
	 * Without a JavascriptInterface annotation, dispose can be called from Kotlin code but not
	 * from page script.
	 */
	override fun dispose() {
		weakRef.get()?.dispose()
	}

	/**
	 * This object is already the weak wrapper, so it returns itself instead of wrapping a second
	 * time.
	 */
	override fun getWeakDelegatingReference(): WeakCCPlayerMediaElement {
		return this
	}
}
