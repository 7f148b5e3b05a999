/*
 * Discards the results of TimeoutRunnable's evaluateJavascript calls.
 */
package de.briritra.ardplayer.lib

import android.webkit.ValueCallback

internal object TimeoutCallback : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
  }
}
