/*
 * Keeps two custom Cast message namespaces open on a CastSession: it registers itself as their
 * message callback, sends a connect handshake on each, and routes incoming JSON to an event
 * handler or a media-collection handler. On connect it can poll every 50 ms until the receiver
 * reports its media collection or 3000 ms have passed, then report the outcome to a
 * caller-supplied callback. The session, connect timestamp, last remote media collection and
 * handshake flag are shared by every method, and the handshake flag decides whether local config
 * changes get pushed to the receiver. connectToSession must run before any messages arrive, and
 * disconnectFromSession undoes its callback registration.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastSession
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.weakReference
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.format
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Sets up and maintains the ARDPlayer cast communications channels.
 * Initiates MC config handshake with Receiver.
 */
class CastMessageChannels(
    private val manager: CastMenuMediaRouterManager,
) : Cast.MessageReceivedCallback {

    companion object {
        private const val TAG = "[CCMessage]"
        private const val NAMESPACE_EVENTS = "urn:x-cast:de.briritra.ardplayer.caf.player-events"
        private const val NAMESPACE_MC = "urn:x-cast:de.briritra.ardplayer.caf.media-collection"
        private const val HANDSHAKE_TYPE = "CONNECT_HANDSHAKE"
        private const val DISCONNECT_HANDSHAKE_TYPE = "DISCONNECT_HANDSHAKE"
        /**
         * Compared against the milliseconds elapsed since sessionConnected, so the wait gives up
         * on the first tick after 3000 ms.
         */
        private const val MC_HANDSHAKE_WAIT_TIMEOUT_MS = 3000
        /**
         * Every namespace here gets a callback and a handshake on connect and has its callback
         * removed on disconnect, in this order: events, then MC.
         */
        private val NAMESPACES = listOf(
            NAMESPACE_EVENTS,
            NAMESPACE_MC,
        )
    }

    /**
     * Receives only ERROR messages from the events namespace; when it is null, errors are just
     * logged.
     */
    internal var ccEventChannelDelegate by weakReference<CCEventChannelDelegate>(null)

    interface CCEventChannelDelegate {
        fun onCCError(error: CCEventChannelMessage)
    }

    private var castSession by weakReference<CastSession>(null)
    /**
     * MAX_VALUE while no session is connected makes currentTimeMillis minus this negative, so the
     * timeout check can never pass.
     */
    private var sessionConnected: Long = Long.MAX_VALUE
    /**
     * Last media collection the receiver reported; null means none was reported or the receiver
     * had none.
     */
    private var remoteMc: MediaCollection? = null
    /**
     * Set only by handleMC, and cleared by connecting to a different session, disconnecting or
     * sending a disconnect; it resolves the waiter and gates onPlayerConfigChanged.
     */
    private var mcHandshakeSuccessful = false
    private var handshakeWaiter: Job? = null

    /**
     * The defaults let receiver messages leave out reason, code and error and still decode.
     */
    @Serializable
    data class CCEventChannelMessage(
        val type: String,
        val reason: String = "",
        val detailedErrorCode: Int = -1,
        val error: String? = null,
    )

    /**
     * Decoded from receiver messages and also encoded when publishing the local config.
     */
    @Serializable
    data class CCMediaConfigMessage(
        val type: String,
        val mc: MediaCollection? = null,
    )

    /**
     * the session is now started. Create custom messaging channel.
     * if there is a session configure handler, send the playback config as well after detecting the remote config.
     * The handler receives true if the handshake from the remote receiver is received within the timeout.
     */
    fun connectToSession(session: CastSession, afterConfigHandshake: ((success: Boolean) -> Unit)? = null) {
        Log.v(TAG, "connect to session $session")
        // weak proxy, so we may fail here if we reconnect after suspension
        castSession?.let { prev ->
            if (prev != session) {
                Log.v(TAG, "disconnect from previous session $prev")
                // prev is the current session here, so this also clears the waiter and the MC
                // state.
                disconnectFromSession(prev)
            }
        }
        /**
         * Covers both a changed session and a cleared reference; reconnecting the same session
         * keeps the earlier handshake result.
         */
        if (session != castSession) {
            remoteMc = null
            mcHandshakeSuccessful = false
        }
        /**
         * Every connect restarts the timeout window, even for the same session.
         */
        sessionConnected = System.currentTimeMillis()
        castSession = session
        NAMESPACES.forEach { namespace ->
            try {
                /**
                 * Registration and handshake share one try per namespace, so a failure skips that
                 * namespace's handshake but still sets up the other one.
                 */
                session.setMessageReceivedCallbacks(namespace, this)
                sendHandshake(namespace = namespace)
            } catch (e: Exception) {
                Log.e(TAG, "channel creation failed for $namespace")
            }
        }

        if (afterConfigHandshake == null) {
            Log.w(TAG, "no handshake handler - return")
            return
        }

        /**
         * Only a reconnect to the same session can reach this with the flag already set, and then
         * the callback runs at once.
         */
        if (mcHandshakeSuccessful) {
            Log.v(TAG, "MC handshake early resolve success")
            afterConfigHandshake(true)
            return
        }

        /**
         * Cancels any earlier waiter so its callback never fires for an outdated connect.
         */
        handshakeWaiter?.cancel()
        Log.v(TAG, "MC handshake start waiter on ${manager.scope}")
        /**
         * Example: if the MC message arrives 1200 ms after connect, the next tick, at most 50 ms
         * later, calls back true; with no message, the first tick past 3000 ms calls back false.
         * The callback runs once, then the coroutine returns.
         */
        handshakeWaiter = manager.scope.launch {
            delay(50)
            while (isActive) {
                Log.v(TAG, "MC handshake wait tick")
                if (mcHandshakeSuccessful || System.currentTimeMillis() - sessionConnected > MC_HANDSHAKE_WAIT_TIMEOUT_MS) {
                    Log.v(TAG, "MC handshake resolve - success? $mcHandshakeSuccessful")
                    afterConfigHandshake(mcHandshakeSuccessful)
                    return@launch
                } else {
                    delay(50)
                }
            }
            Log.e(TAG, "aborted wait for MC handshake")
            handshakeWaiter = null
        }
    }

    fun disconnectFromSession(session: CastSession) {
        Log.v(TAG, "disconnect from session $session")
        // State is cleared only when this is the current session, but callbacks are removed from
        // whichever session is passed.
        if (castSession == session) {
            handshakeWaiter?.cancel()
            handshakeWaiter = null
            castSession = null
            remoteMc = null
            mcHandshakeSuccessful = false
            sessionConnected = Long.MAX_VALUE
        }
        NAMESPACES.forEach { namespace ->
            try {
                session.removeMessageReceivedCallbacks(namespace)
            } catch (e: Exception) {
                Log.e(TAG, "channel teardown failed for $namespace")
            }
        }
    }

    /**
     * Keeps castSession and remoteMc but clears the flag, so config changes stop being published
     * until the next MC message.
     */
    fun sendDisconnectToSession() {
        handshakeWaiter?.cancel()
        handshakeWaiter = null
        NAMESPACES.forEach { namespace ->
            Log.v(TAG, "sending channel disconnect handshake for $namespace")
            castSession?.sendMessage(namespace, "{ \"type\": \"$DISCONNECT_HANDSHAKE_TYPE\" }")
        }
        mcHandshakeSuccessful = false
    }

    private fun sendHandshake(namespace: String) {
        Log.v(TAG, "sending channel handshake for $namespace")
        // Does nothing when no session is held.
        castSession?.sendMessage(namespace, "{ \"type\": \"$HANDSHAKE_TYPE\" }")
    }

    private fun handleEvent(message: String) {
        val decoded = try {
            // A message that fails to decode is logged and dropped without changing any state.
            format.decodeFromString<CCEventChannelMessage>(message)
        } catch (e: Throwable) {
            Log.e("[JSON]", "decoding failed, returning null", e)
            null
        }

        if (decoded == null) {
            Log.v(TAG, "failed to decode Event message")
            return
        }

        when (decoded.type) {
            HANDSHAKE_TYPE -> {
                // Answers a receiver-initiated handshake on the same namespace.
                sendHandshake(NAMESPACE_EVENTS)
            }

            "ERROR" -> {
                Log.e(TAG, "CC Error $message")
                ccEventChannelDelegate?.onCCError(decoded)
            }

            else -> {
                Log.v(TAG, "CC status event $message")
            }
        }
    }

    private fun handleMC(message: String) {
        val decoded = try {
            format.decodeFromString<CCMediaConfigMessage>(message)
        } catch (e: Throwable) {
            Log.e("[JSON]", "decoding failed, returning null", e)
            null
        }
        if (decoded == null) {
            Log.v(TAG, "failed to decode MC message")
            return
        }

        when (decoded.type) {
            "setMediaCollection" -> {
                Log.v(TAG, "CC got set MediaCollection $message")
                // A null remote MC clears remoteMc but leaves the local player unchanged.
                remoteMc = decoded.mc
                if (decoded.mc != null && !decoded.mc.matches(manager.player.mc)) {
                    Log.v(TAG, "mismatch - reconfigure local with remote MC")
                    manager.player.setMediaCollection(decoded.mc)
                } else {
                    Log.v(TAG, "remote config null or matches the current local MC, skip reconfig")
                }
                mcHandshakeSuccessful = true // set or reset, doesn't matter
            }

            "currentMediaCollection" -> {
                Log.v(TAG, "CC got current MediaCollection $message")
                // The receiver has nothing configured, so the local MC is pushed to it. remoteMc
                // stays null, so each later onPlayerConfigChanged with a non-null local MC
                // publishes again.
                if (decoded.mc == null) {
                    Log.v(TAG, "=> null, update receiver with current config")
                    publishCurrentConfig()
                    remoteMc = null
                    mcHandshakeSuccessful = true
                } else {
                    remoteMc = decoded.mc
                    // A null local MC never matches, so the player then takes the remote one.
                    if (mcMatchesRemote(manager.player.mc)) {
                        Log.v(TAG, "existing remote MC matches the current local MC - just attach")
                    } else {
                        Log.v(TAG, "mismatch - reconfigure local with remote MC")
                        manager.player.setMediaCollection(decoded.mc)
                    }
                    mcHandshakeSuccessful = true
                }
            }

            HANDSHAKE_TYPE -> {
                sendHandshake(NAMESPACE_MC)
            }

            else -> {
                Log.v(TAG, "CC mc event $message")
            }
        }
    }

    /**
     * if there is a new local config, publish it to the receiver.
     * If the configs already match, nothing will happen.
     */
    internal fun onPlayerConfigChanged() {
        // Does nothing before the handshake or while the player has no MC.
        if (mcHandshakeSuccessful) {
            manager.player.mc?.let { mc ->
                if (!mc.matches(remoteMc)) {
                    publishCurrentConfig()
                }
            }
        }
    }

    /**
     * publish local config to receiver (update remote)
     */
    private fun publishCurrentConfig() {
        // Sent in the same setMediaCollection shape that handleMC accepts from the receiver.
        castSession?.sendMessage(
            NAMESPACE_MC,
            format.encodeToString(CCMediaConfigMessage("setMediaCollection", manager.player.mc))
        )
    }

    /**
     * False when either side is null.
     */
    fun mcMatchesRemote(mc: MediaCollection?): Boolean {
        mc ?: return false
        return remoteMc?.matches(mc) ?: false
    }

    private infix fun MediaCollection.matches(other: MediaCollection?): Boolean {
        // Example: two collections with the same non-blank id match even if other fields differ;
        // with null or blank ids only full equality counts, and a null other never matches.
        val sameSHA = other != null && !other.id.isNullOrBlank() && other.id == this.id
        val isEqual: Boolean = other == this
        return sameSHA || isEqual
    }

    override fun onMessageReceived(
        device: CastDevice,
        namespace: String,
        message: String
    ) {
        Log.i(TAG, "received message for $namespace from ${device.friendlyName} - $message")
        // Messages on any other namespace are ignored.
        when (namespace) {
            NAMESPACE_EVENTS -> handleEvent(message = message)
            NAMESPACE_MC -> handleMC(message = message)
        }
    }
}
