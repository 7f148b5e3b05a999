/*
 * Interrupts the given thread if still alive, then calls player.finishDestroy().
 */
package de.briritra.ardplayer.lib

class FinishDestroyRunnable(
  private val thread: Thread,
  private val player: AbstractArdPlayer<*>
) : Runnable {
  override fun run() {
    if (thread.isAlive) {
      thread.interrupt()
    }
    player.finishDestroy()
  }
}
