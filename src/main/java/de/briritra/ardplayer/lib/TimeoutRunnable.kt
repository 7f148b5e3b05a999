/*
 * Drops its handle from the bridge's map, then calls window.NativeTimeouts.triggerTimeout with
 * that handle in the page.
 */
package de.briritra.ardplayer.lib

internal class TimeoutRunnable(
  private val bridge: NativeTimeoutBridge,
  private val handle: Long,
  private val player: AbstractArdPlayer<*>
) : Runnable {
  override fun run() {
    bridge.timeouts.remove(handle)
    player.webView.evaluateJavascript(
      "window.NativeTimeouts.triggerTimeout($handle)",
      TimeoutCallback
    )
  }
}
