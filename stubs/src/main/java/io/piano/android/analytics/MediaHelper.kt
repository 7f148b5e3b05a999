// Stands in for the Piano Analytics Android SDK's MediaHelper (io.piano.android.analytics), which no
// registry here serves: sends media events (av.*) for one content, each with the content id, the cursor
// and the extra props, through PianoAnalytics.
package io.piano.android.analytics

import android.util.SparseLongArray
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName
import java.util.UUID

class MediaHelper internal constructor(
    private val contentId: String,
    private val pianoAnalytics: PianoAnalytics,
) {
    private val sessionId = UUID.randomUUID().toString()
    private var extraProps: Array<out Property> = emptyArray()

    // Heartbeat periods (seconds) from the given minute on; kept as given, no timed heartbeats are sent.
    private var heartbeat = SparseLongArray()
    private var bufferHeartbeat = SparseLongArray()

    fun setHeartbeat(heartbeat: SparseLongArray): MediaHelper = apply { this.heartbeat = heartbeat }

    fun setBufferHeartbeat(bufferHeartbeat: SparseLongArray): MediaHelper =
        apply { this.bufferHeartbeat = bufferHeartbeat }

    fun setExtraProps(vararg props: Property): MediaHelper = apply { extraProps = props }

    fun play(cursor: Int, vararg props: Property) = send("av.play", cursor, props)

    fun playbackStart(cursor: Int, vararg props: Property) = send("av.start", cursor, props)

    fun playbackPaused(cursor: Int, vararg props: Property) = send("av.pause", cursor, props)

    fun playbackResumed(cursor: Int, vararg props: Property) = send("av.resume", cursor, props)

    fun playbackStopped(cursor: Int, vararg props: Property) = send("av.stop", cursor, props)

    fun seek(oldCursor: Int, newCursor: Int, vararg props: Property) =
        send(if (newCursor < oldCursor) "av.backward" else "av.forward", newCursor, props, oldCursor)

    fun seekStart(oldCursor: Int, vararg props: Property) = send("av.seek.start", oldCursor, props)

    private fun send(name: String, cursor: Int, props: Array<out Property>, previousCursor: Int? = null) {
        val mediaProps = mutableListOf(
            Property(PropertyName("av_content_id"), contentId),
            Property(PropertyName("av_session_id"), sessionId),
            Property(PropertyName("av_position"), cursor),
        )
        if (previousCursor != null) mediaProps += Property(PropertyName("av_previous_position"), previousCursor)
        // Later properties win on the same name: the call's props over the extra props.
        val event = Event.Builder(name).properties(*mediaProps.toTypedArray(), *extraProps, *props).build()
        pianoAnalytics.sendEvents(event)
    }
}
