/*
 * Property reference whose get() reads mediaSession from its receiver, which must be an
 * AbstractArdPlayer or the cast throws.
 */
package de.briritra.ardplayer.lib

import kotlin.jvm.internal.PropertyReference0Impl

/** Bound property reference to [AbstractArdPlayer.mediaSession]. */
internal class MediaSessionGetter (
  receiver: Any?,
) : PropertyReference0Impl(
  receiver,
  AbstractArdPlayer::class.java,
  "mediaSession",
  "getMediaSession()Lde/briritra/ardplayer/lib/ArdPlayerMediaSessionImpl;",
  0
) {
  override fun get(): Any? = (receiver as AbstractArdPlayer<*>).mediaSession
}
