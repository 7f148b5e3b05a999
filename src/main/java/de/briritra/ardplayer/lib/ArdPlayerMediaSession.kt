/*
 * Defines the contract for a media session: it exposes the session token and a writable list of
 * custom actions, and carries an optional Delegate whose methods mirror the
 * MediaSessionCompat.Callback methods named in their docs. The Delegate states its supported
 * actions as a Long and inherits a default body for every callback, which only logs an error and,
 * for media button events, reports the event as unhandled. An implementor therefore supplies
 * supportedActions and overrides just the callbacks it needs; any callback left alone does nothing
 * apart from the log line.
 */
package de.briritra.ardplayer.lib

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import kotlin.annotation.AnnotationRetention

/**
 * The token is read-only, while customActions is a var, so the list of custom actions can be
 * replaced at any time through this interface.
 */
interface ArdPlayerMediaSession {

    /**
     * @see MediaSessionCompat.getSessionToken
     */
    val sessionToken: MediaSessionCompat.Token

    /**
     * @see MediaSessionCompat.setCustomActions
     */
    var customActions: List<PlaybackStateCompat.CustomAction>

    /**
     * Nullable and writable, so a delegate can be attached, swapped or removed after the session
     * is obtained.
     */
    var delegate: Delegate?

    @Retention(AnnotationRetention.SOURCE)
    annotation class DelegateActions

    /**
     * supportedActions is the only member without a default, so it is the one thing every
     * implementation must provide. Overloads such as onAddQueueItem with and without index, and
     * onSetRating with and without extras, have separate defaults, so overriding one leaves the
     * other still logging. Each default logs at error level with the tag [MediaSession] and a
     * message naming the method, which makes a call that reaches a callback with no override
     * visible in the log.
     */
    interface Delegate {

        /**
         * The DelegateActions marker has SOURCE retention, so it is dropped at compile time and
         * changes nothing at runtime; the value is a plain Long that this interface never checks.
         * The default log messages treat any callback without an override as one for a supported
         * action, so the callbacks an implementation overrides should match what it advertises
         * here.
         */
        @DelegateActions
        val supportedActions: Long

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPrepare
         */
        fun onPrepare() {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onPrepare()")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPrepareFromMediaId
         */
        fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            // override if needed
            Log.e(
                "[MediaSession]",
                "Callback for supported Action not implemented: onPrepareFromMediaId(mediaId, extras)",
            )
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPrepareFromUri
         */
        fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onPrepareFromUri(uri, extras)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPrepareFromSearch
         */
        fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            // override if needed
            Log.e(
                "[MediaSession]",
                "Callback for supported Action not implemented: onPrepareFromSearch(query, extras)",
            )
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPlayFromMediaId
         */
        fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // override if needed
            Log.e(
                "[MediaSession]",
                "Callback for supported Action not implemented: onPlayFromMediaId(mediaId, extras)",
            )
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPlayFromUri
         */
        fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onPlayFromUri(uri, extras)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onPlayFromSearch
         */
        fun onPlayFromSearch(query: String?, extras: Bundle?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onPlayFromSearch(query, extras)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onFastForward
         */
        fun onFastForward() {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onFastForward")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onAddQueueItem
         */
        fun onAddQueueItem(description: MediaDescriptionCompat?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onAddQueueItem(description)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onAddQueueItem
         */
        fun onAddQueueItem(description: MediaDescriptionCompat?, index: Int) {
            // override if needed
            Log.e(
                "[MediaSession]",
                "Callback for supported Action not implemented: onAddQueueItem(description, index)",
            )
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onRemoveQueueItem
         */
        fun onRemoveQueueItem(description: MediaDescriptionCompat?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onRemoveQueueItem(description)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onRewind
         */
        fun onRewind() {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onRewind")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onSetRating
         */
        fun onSetRating(rating: RatingCompat?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onSetRating(rating)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onSetRating
         */
        fun onSetRating(rating: RatingCompat?, extras: Bundle?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onSetRating(rating, extras)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onSetRepeatMode
         */
        fun onSetRepeatMode(repeatMode: Int) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onSetRepeatMode(repeatMode)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onSetShuffleMode
         */
        fun onSetShuffleMode(shuffleMode: Int) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onSetShuffleMode(shuffleMode)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onCustomAction
         */
        fun onCustomAction(action: String?, extras: Bundle?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onCustomAction(action, extras)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onCommand
         */
        fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            // override if needed
            Log.e("[MediaSession]", "Callback for supported Action not implemented: onCommand(command, extras, cb)")
        }

        /**
         * @see MediaSessionCompat.setCallback
         * @see MediaSessionCompat.Callback.onMediaButtonEvent
         */
        fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            // override if needed
            Log.e(
                "[MediaSession]",
                "Callback for supported Action not implemented: onMediaButtonEvent(mediaButtonEvent)",
            )
            // MediaSessionCompat.Callback.onMediaButtonEvent uses its return value to say whether
            // the event was handled, so this default reports it as not handled; an override that
            // consumes the event must return true.
            return false
        }
    }

}
