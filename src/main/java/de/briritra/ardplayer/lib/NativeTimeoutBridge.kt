/*
 * Gives page JavaScript setTimeout and clearTimeout, posting one TimeoutRunnable per handle on
 * player.uiHandler, keyed by a cancellation token.
 */
package de.briritra.ardplayer.lib

import android.webkit.JavascriptInterface
import androidx.core.os.HandlerCompat
import java.util.Collections

class NativeTimeoutBridge(private val player: AbstractArdPlayer<*>) {
  class CancellationToken

  /**
   * Synchronized because JavaScript calls arrive on a WebView background thread while
   * TimeoutRunnable removes entries on uiHandler.
   */
  internal val timeouts = Collections.synchronizedMap(mutableMapOf<Long, CancellationToken>())

  @JavascriptInterface
  fun setTimeout(handle: Long, timeout: Long) {
    val token = CancellationToken()
    timeouts[handle] = token
    HandlerCompat.postDelayed(
      player.uiHandler,
      TimeoutRunnable(this, handle, player),
      token,
      timeout
    )
  }

  @JavascriptInterface
  fun clearTimeout(handle: Long) {
    timeouts.remove(handle)?.let {
      player.uiHandler.removeCallbacksAndMessages(it)
    }
  }
}
