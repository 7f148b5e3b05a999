/*
 * A view-based player that plays through one Exoplayer wrapper bound to a shared PlayerView.
 * createLocalPlaybackView creates the PlayerView lazily and replaces the wrapper whenever it makes
 * a new view. The "ExoPlayer" media element factory hands out that existing wrapper instead of
 * creating one. Start and stop hooks are forwarded to the wrapper, and a Surface passed to
 * setVideoSurface is kept and pushed to it. destroy only prepares the wrapper;
 * finishDestroyCommunication destroys it and drops the reference.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.Surface

import androidx.media3.ui.PlayerView

import de.briritra.ardplayer.lib.ARDPlayerMediaElementFactory
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.ArdPlayerEvent
import de.briritra.ardplayer.lib.ExoplayerInstanceConfig
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.weakReference

open class ExoArdPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : AbstractArdPlayer<PlayerView>(context, attrs, defStyleAttr, defStyleRes), ExoplayerInstanceConfig
{

    companion object {
        private const val TAG = "[Exo]"
    }

    private var exoJsWrapper: JSExoplayerWrapper? = null

    private var playerView: PlayerView? = null

    internal var currentVideoSurface: Surface? by weakReference() // The PlayerView or TextureView like Surface
        private set

    init {
        // Yields null while no playback view has been created, because the wrapper only exists
        // after createLocalPlaybackView. The media session is activated on the UI handler, not in
        // the caller's thread.
        mediaElementFactories["ExoPlayer"] = ARDPlayerMediaElementFactory { _, _, _ ->
            Log.v(TAG, "'create' exoplayer media element")
            val existingInstance = exoJsWrapper
            uiHandler.post { mediaSession.activate() }
            existingInstance?.onStart()
            return@ARDPlayerMediaElementFactory existingInstance
        }
    }

    override fun createLocalPlaybackView(context: Context): PlayerView {
        if (isShowingError) {
            // Remove existing PlayerView on error, so Exoplayer will create a
            // new internal SurfaceView.
            playerView = null
        }

        // Get shared instance of PlayerView
        return playerView
            ?: PlayerView(context).also { newPlayerView ->
                playerView = newPlayerView
                newPlayerView.useController = false /* Disable built-in controls */
                newPlayerView.artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_OFF
                newPlayerView.setShowBuffering(
                    PlayerView.SHOW_BUFFERING_NEVER) /* We show own buffering animation */
                // Destroys any earlier wrapper before replacing it, so only one wrapper stays
                // bound to the current view.
                exoJsWrapper?.destroy(true)
                exoJsWrapper = JSExoplayerWrapper(
                    this@ExoArdPlayer /* contextProvider */,
                    newPlayerView /* playbackView */,
                    Thread.currentThread(),
                    { event, more -> dispatchVideoEvent(event, more) } /* videoEventDispatcher */
                )
            }
    }

    override fun finishDestroyCommunication() {
        exoJsWrapper?.destroy(false)
        exoJsWrapper = null
    }

    override fun destroy() {
        Log.v(TAG, "destroy")
        foregroundService = null
        // Only prepares the teardown here; the wrapper is destroyed and cleared later in
        // finishDestroyCommunication.
        exoJsWrapper?.prepareDestroy()

        playerView = null
        super.destroy()
    }

    override fun handleJsPlayerEvent(event: ArdPlayerEvent) {
        // no-op
    }

    override fun onStopImpl() {
        exoJsWrapper?.onStop()
    }

    override fun onStartImpl() {
        // Resumes the wrapper only when it is the active media element, so start does not restart
        // it while another element is in use.
        if (currentMediaElement == exoJsWrapper) {
            exoJsWrapper?.onStart()
        }
    }

    override fun setVideoSurface(surface: Surface?) {
        // A null surface is treated as a request to clear the current one.
        if (surface == null) {
            clearVideoSurface()
        } else {
            currentVideoSurface = surface
            exoJsWrapper?.updateSurfaceView()
        }
    }

    override fun clearVideoSurface() {
        currentVideoSurface = null
        exoJsWrapper?.updateSurfaceView()
    }
}
