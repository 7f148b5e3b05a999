/*
 * Switches the player view between zoom (cover) and fit on the handler thread and moves the
 * subtitle view to match. It then releases the permit and the optional blocker, even on failure.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.R
import de.briritra.ardplayer.lib.dpInt
import java.util.concurrent.Semaphore

class SetFillModeApplyRunnable(
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSExoplayerWrapper,
    private val cover: Boolean
) : Runnable {
    override fun run() {

        try {
            wrapper.playerView?.let { playerView ->
                playerView.resizeMode = if (cover) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                val subtitleView = playerView.subtitleView
                if (subtitleView != null) {
                    // The subtitle view is detached from its current parent first, because a view
                    // can have only one parent and adding it elsewhere would throw.
                    val parent = subtitleView.parent as ViewGroup
                    parent.removeView(subtitleView)
                    if (cover) {
                        // attach the subtitles to the player view itself instead of the content frame
                        playerView.addView(subtitleView)

                        (subtitleView.layoutParams as FrameLayout.LayoutParams).bottomMargin = 32.dpInt
                    } else {
                        // In fit mode the subtitles go back inside the content frame with no
                        // bottom margin, so they follow that frame's bounds.
                        playerView.findViewById<ViewGroup>(R.id.exo_content_frame)
                            .addView(subtitleView)

                        (subtitleView.layoutParams as FrameLayout.LayoutParams).bottomMargin = 0
                    }
                }
            }
        } finally {
            semaphore.release()
            // Released after the main semaphore, so a caller waiting on it sees the view already
            // updated.
            sourceThreadBlocker?.release()
        }
    }
}
