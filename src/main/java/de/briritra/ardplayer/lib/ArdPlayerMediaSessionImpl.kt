/*
 * Connects a player to the Android media session, the media router and a media-style notification.
 * Outside controls come in two ways: through the MediaSessionCompat callback, or as broadcasts
 * from the notification buttons, which MediaControlReceiver handles. Basic transport commands go
 * to the player, and all other commands go to an optional delegate or are only logged. The player
 * pushes its state back through setState, setMetadata, setImage, setDuration, setPlaylist and the
 * epgData setter, and most of these rebuild the notification through updateNotification. Images
 * download on a background coroutine and are applied only if their URL is still current, and
 * dispose must run last to unregister the receiver and release the session.
 */
package de.briritra.ardplayer.lib

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.mediarouter.media.MediaRouter

import de.briritra.ardplayer.lib.model.EPGData
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.longId
import de.briritra.ardplayer.lib.model.itemForId

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Building an instance wires the session callback, the router and the broadcast receiver in init,
 * so each instance must be paired with a later dispose call.
 */
class ArdPlayerMediaSessionImpl(owner: AbstractArdPlayer<*>) : ArdPlayerMediaSession {
  private val ctx = owner.context

  /**
   * Read through the weakReference delegate and nullable, so every call on it uses player?. and
   * does nothing when it yields null.
   */
  private val player by weakReference(owner)
  /**
   * Used only by loadImage, which switches to Dispatchers.IO for the download itself.
   */
  private val scope = CoroutineScope(Dispatchers.Default)
  private val mediaRouter = MediaRouter.getInstance(ctx)
  private val mediaSession: MediaSessionCompat = MediaSessionCompat(ctx, "[ARDP][MediaSession]")
  /**
   * The style carries this session's token, which lets the system tie the notification's buttons
   * to this session.
   */
  private val mediaStyle = MediaStyle().setMediaSession(mediaSession.sessionToken)
  private val mediaControlReceiver = MediaControlReceiver()
  private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(ctx)

  private var metaTitle = ""
  private var metaSubtitle = ""
  /**
   * Stays -1 until setDuration supplies a value, and is published as METADATA_KEY_DURATION in
   * every metadata build.
   */
  private var metaDuration = -1L
  /**
   * A var because the customActions setter replaces it with a fresh builder, and it keeps actions
   * and custom actions between setState calls.
   */
  private var stateBuilder = PlaybackStateCompat.Builder()
  /**
   * While NONE, updateNotification skips unless a notification has already been stored.
   */
  private var currentState = State.NONE

  /**
   * Two image slots, normal and EPG, each paired with the URL last requested for it; the URLs are
   * compared after a download to drop results that are no longer current, and the EPG bitmap wins
   * when both are set.
   */
  private var currentImage: Bitmap? = null
  private var currentImageUrl: String? = null
  private var currentImageEpg: Bitmap? = null
  private var currentImageEpgUrl: String? = null

  /**
   * A null value also reaches loadImage(null, true), which clears the EPG image slot, so the
   * normal image shows again.
   */
  internal var epgData: EPGData? = null
    set(value) {
      field = value
      Log.v(TAG, "set epgData $value")
      loadImage(value?.epg?.image, true)
      updateNotification()
    }

  private var notification: Notification? = null
  private val noMediaStyleManufacturers = arrayOf("huawei", "symphony teleca")
  private fun isManufacturerBannedForMediastyleNotifications(): Boolean {
    return false
  }

  private val callback: MediaSessionCompat.Callback =
    object : MediaSessionCompat.Callback() {
      override fun onPlay() {
        Log.v(TAG, "callback: onPlay")
        player?.play()
      }

      override fun onPause() {
        Log.v(TAG, "callback: onPause")
        player?.pause()
      }

      override fun onStop() {
        Log.v(TAG, "callback: onStop")
        player?.stop()
        // Clearing the stored notification means that, in state NONE, the next updateNotification
        // skips, and the next notification that is built publishes the playback state again.
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
        notification = null
      }

      override fun onSeekTo(pos: Long) {
        Log.v(TAG, "callback: onSeekTo")
        // The session reports milliseconds and the player takes seconds, so 15000 ms becomes 15.0.
        player?.seekTo(pos / 1000.0)
      }

      override fun onSetPlaybackSpeed(speed: Float) {
        Log.v(TAG, "callback: onSetPlaybackSpeed")
        player?.setPlaybackRate(speed.toDouble())
      }

      override fun onSetCaptioningEnabled(enabled: Boolean) {
        Log.v(TAG, "callback: onSetCaptioningEnabled")
        player?.sendEvent(
          if (enabled) ExternalArdPlayerEvent.ShowSubtitles() else ExternalArdPlayerEvent.HideSubtitles()
        )
      }

      override fun onSkipToNext() {
        Log.v(TAG, "callback: onSkipToNext")
        player?.sendEvent(Playlist.Skip(true))
      }

      override fun onSkipToPrevious() {
        Log.v(TAG, "callback: onSkipToPrevious")
        player?.sendEvent(Playlist.Skip(false))
      }

      // The id is the longId that setPlaylist put on the queue item; with no playlist the method
      // returns early, and an id that itemForId cannot resolve is ignored.
      override fun onSkipToQueueItem(id: Long) {
        Log.v(TAG, "callback: onSkipToQueueItem")
        player?.run {
          (playlist ?: return).itemForId(id)?.let { playlistItem ->
            sendEvent(Playlist.SkipToItem(playlistItem.id))
          }
        }
      }

      override fun onFastForward() {
        // When delegate is non-null its call returns Unit, so the elvis log runs only when no
        // delegate is set; every forwarding callback below follows this pattern.
        delegate?.onFastForward() ?: Log.v(TAG, "no delegate for onFastForward()")
      }

      override fun onRewind() {
        delegate?.onRewind() ?: Log.v(TAG, "no delegate for onRewind()")
      }

      override fun onPlayFromSearch(query: String?, extras: Bundle?) {
        delegate?.onPlayFromSearch(query, extras) ?: Log.v(TAG, "no delegate for onPlayFromSearch(query, extras)")
      }

      override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
        delegate?.onPlayFromUri(uri, extras) ?: Log.v(TAG, "no delegate for onPlayFromUri(uri, extras)")
      }

      override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
        delegate?.onCommand(command, extras, cb) ?: Log.v(TAG, "no delegate for onCommand(command, extras, cb)")
      }

      override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
        // A delegate can consume the button press by returning true; otherwise the library's
        // default handling runs, which maps media keys onto onPlay, onPause and the other
        // callbacks.
        if (delegate?.onMediaButtonEvent(mediaButtonEvent) == true) return true
        return super.onMediaButtonEvent(mediaButtonEvent)
      }

      override fun onPrepare() {
        delegate?.onPrepare() ?: Log.v(TAG, "no delegate for onPrepare()")
      }

      override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
        delegate?.onPrepareFromMediaId(mediaId, extras) ?: Log.v(TAG, "no delegate for onPrepareFromMediaId(mediaId, extras)")
      }

      override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
        delegate?.onPrepareFromSearch(query, extras) ?: Log.v(TAG, "no delegate for onPrepareFromSearch(query, extras)")
      }

      override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
        delegate?.onPrepareFromUri(uri, extras) ?: Log.v(TAG, "no delegate for onPrepareFromUri(uri, extras)")
      }

      override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        delegate?.onPlayFromMediaId(mediaId, extras) ?: Log.v(TAG, "no delegate for onPlayFromMediaId(mediaId, extras)")
      }

      override fun onSetRating(rating: RatingCompat?) {
        delegate?.onSetRating(rating) ?: Log.v(TAG, "no delegate for onSetRating(rating)")
      }

      override fun onSetRating(rating: RatingCompat?, extras: Bundle?) {
        delegate?.onSetRating(rating, extras) ?: Log.v(TAG, "no delegate for onSetRating(rating, extras)")
      }

      override fun onCustomAction(action: String?, extras: Bundle?) {
        delegate?.onCustomAction(action, extras) ?: Log.v(TAG, "no delegate for onCustomAction(action, extras) - $action $extras")
      }

      override fun onSetRepeatMode(repeatMode: Int) {
        delegate?.onSetRepeatMode(repeatMode) ?: Log.v(TAG, "no delegate for onSetRepeatMode(repeatMode)")
      }

      override fun onSetShuffleMode(shuffleMode: Int) {
        delegate?.onSetShuffleMode(shuffleMode) ?: Log.v(TAG, "no delegate for onSetShuffleMode(shuffleMode)")
      }

      override fun onAddQueueItem(description: MediaDescriptionCompat?) {
        delegate?.onAddQueueItem(description) ?: Log.v(TAG, "no delegate for onAddQueueItem(description)")
      }

      override fun onAddQueueItem(description: MediaDescriptionCompat?, index: Int) {
        delegate?.onAddQueueItem(description, index) ?: Log.v(TAG, "no delegate for onAddQueueItem(description, index)")
      }

      override fun onRemoveQueueItem(description: MediaDescriptionCompat?) {
        delegate?.onRemoveQueueItem(description) ?: Log.v(TAG, "no delegate for onRemoveQueueItem(description)")
      }
    }

  init {
    // The callback is set before the router receives the session, so routed commands already find
    // a handler.
    mediaSession.setCallback(callback)
    mediaRouter.setMediaSessionCompat(mediaSession)

    Log.v(TAG, "local session token: ${mediaSession.sessionToken}")

    mediaStyle.setShowCancelButton(true)
    // The notification's cancel button sends an ACTION_STOP broadcast, which MediaControlReceiver
    // turns into callback.onStop.
    mediaStyle.setCancelButtonIntent(mediaControlReceiver.createIntent(ctx, PlaybackStateCompat.ACTION_STOP))
    // The filter matches the same ACTION string that createIntent puts into its PendingIntents,
    // and RECEIVER_NOT_EXPORTED keeps the receiver from being exported.
    ContextCompat.registerReceiver(ctx, mediaControlReceiver, IntentFilter(mediaControlReceiver.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)

    // Notification channels exist only from API 26, and CHANNEL_ID must match the id used by the
    // notification builder in updateNotification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        ctx.getString(R.string.player_notification_name),
        NotificationManager.IMPORTANCE_LOW
      )
      channel.description = ctx.getString(R.string.player_notification_description)
      val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
  }

  override val sessionToken: MediaSessionCompat.Token get() = mediaSession.sessionToken

  /**
   * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
   * example on a second dispose; the error is logged and release still runs.
   */
  internal fun dispose() {
    deactivate()
    try {
      ctx.unregisterReceiver(mediaControlReceiver)
    } catch (e: IllegalArgumentException) {
      Log.e(TAG, "unregisterReceiver failed", e)
    }
    mediaRouter.setMediaSessionCompat(null)
    mediaSession.release()
  }

  internal fun deactivate(externalNotificationId: Int = -1, externalNotification: Notification? = null) {
    mediaSession.isActive = false
    // The router is cleared only if it still holds this session, so another session set there in
    // the meantime is left alone.
    if (mediaRouter.mediaSessionToken == mediaSession.sessionToken) mediaRouter.setMediaSessionCompat(null)
    notificationManager.cancel(NOTIFICATION_ID)
    // The stored notification becomes the external one (or null); startForeground runs only when
    // both a real id and a notification are given.
    notification = externalNotification
    if (externalNotificationId != -1 && externalNotification != null) player?.startForeground(externalNotificationId, externalNotification)
  }

  internal fun activate(notify: Boolean = false) {
    mediaSession.isActive = true
    mediaRouter.setMediaSessionCompat(mediaSession)
    // Without notify, the notification is rebuilt only by the next update that calls
    // updateNotification.
    if (notify) updateNotification()
  }


  /**
   * Nothing happens when the URL equals the one already stored for that slot, so setting the same
   * URL twice does not download twice.
   */
  private fun loadImage(imgUrl: String?, isEpg: Boolean = false) {
    if ((!isEpg && imgUrl != currentImageUrl) || (isEpg && imgUrl != currentImageEpgUrl)) {
      Log.v(TAG, "set new image $imgUrl $isEpg");
      if (isEpg) {
        // The old bitmap is cleared at once so a notification built during the download does not
        // show the previous image.
        currentImageEpg = null
        currentImageEpgUrl = imgUrl
      } else {
        currentImage = null
        currentImageUrl = imgUrl
      }
      scope.launch {
        withContext(Dispatchers.IO) {
          var imgBitmap: Bitmap? = null
          // A null or blank URL skips the request and leaves imgBitmap null, so the slot ends up
          // empty and the notification is rebuilt without that image.
          if (!imgUrl.isNullOrBlank()) runCatching {
            val request = Request.Builder()
              .url(imgUrl).addHeader("origin", "https://appassets.androidplatform.net")
              .build()
            val response = Networking.okHttpImageClient().newCall(request).execute()
            // decodeStream yields null for data it cannot decode; that null still reaches
            // onSuccess and clears the slot, while network errors land in onFailure.
            val bitmap = BitmapFactory.decodeStream(response.body?.byteStream())
            response.close()
            bitmap
          }.onSuccess { imgBitmap = it; Log.v(TAG, "got image $imgUrl: $it") }
            .onFailure { e -> Log.e(TAG, "failed to get image $imgUrl", e) }

          // only apply if the image was not replaced in the meantime
          if (isEpg) {
            // If a newer loadImage changed the URL while this download ran, the result is dropped,
            // so a slow earlier download cannot overwrite a later image.
            if (currentImageEpgUrl == imgUrl) {
              currentImageEpg = imgBitmap
              updateNotification()
            }
          } else {
            if (currentImageUrl == imgUrl) {
              currentImage = imgBitmap;
              updateNotification()
            }
          }
        }
      }
    }
  }

  private fun updateNotification() {
    // Because && binds tighter than ||, this skips when the state is NONE and no notification
    // exists yet, or when the session is inactive.
    if (currentState == State.NONE && notification == null || !mediaSession.isActive) {
      Log.i(TAG, "no reasonable state to notify, skipping - $currentState $notification ${!mediaSession.isActive}")
      return
    }

    @SuppressLint("InlinedApi") // permission checked
    val perm = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
    if (perm != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "no notification permission - skipping notify")
      return
    }
    Log.i(TAG, "notify $currentState")
    // Stopping removes the notification but leaves the session metadata and the stored
    // notification as they were.
    if (currentState == State.STOPPED) {
      NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
      return
    }

    val metadata = MediaMetadataCompat.Builder()

    // Worked example: clip title "A" with EPG title "B" and subtitle "C" gives title "A" and
    // subtitle "B | C"; with no clip title it gives "B" and "C". These values feed the session
    // metadata, while the notification text uses metaTitle and metaSubtitle.
    var title = metaTitle
    var subtitle = metaSubtitle
    epgData?.let {
      val clip = it.clip
      val epg = it.epg

      val teaserTitle = clip?.title
      if (!teaserTitle.isNullOrBlank()) {
        title = teaserTitle
        // epg title and subtitle go into the subtitle
        if (epg != null && !epg.title.isNullOrBlank()) {
          subtitle = if (!epg.subtitle.isNullOrBlank()) {
            "${epg.title} | ${epg.subtitle}"
          } else {
            epg.title
          }
        }
      } else if (epg != null && !epg.title.isNullOrBlank()) {
        title = epg.title
        subtitle = epg.subtitle
      }
      Log.v(TAG, "notify with epg data: $title $subtitle")
    }

    metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
    metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
    metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metaDuration)

    val notificationBuilder = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification_playing)
      .setSilent(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(NotificationCompat.CATEGORY_TRANSPORT)

    if (!isManufacturerBannedForMediastyleNotifications()) {
      notificationBuilder.setStyle(mediaStyle)
    }

    notificationBuilder.setContentTitle(metaTitle)
    notificationBuilder.setContentText(metaSubtitle)

    fun controlIntent(action: Long) = mediaControlReceiver.createIntent(ctx, action)

    // The previous button is always shown with a playlist, but it gets a null intent at index 0
    // (or a null index), which makes it inert.
    if (player?.playlist != null) {
      notificationBuilder.addAction(
        NotificationCompat.Action(
          R.drawable.ardplayer_icon_prevclip, ctx.getString(R.string.prevclip),
          // only clickable if not first item in playlist
          if ((player?.playlist?.currentIndex ?: 0) > 0)
            controlIntent(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
          else null
        )
      )
    }

    notificationBuilder.addAction(
      NotificationCompat.Action(
        R.drawable.ardplayer_icon_jumpbackward_10, ctx.getString(R.string.jumpbackward_10), controlIntent(
          PlaybackStateCompat.ACTION_REWIND
        )
      )
    )
    // Both PLAYING and BUFFERING show pause; every other state shows play.
    if (currentState == State.PLAYING || currentState == State.BUFFERING) {
      notificationBuilder.addAction(
        NotificationCompat.Action(
          R.drawable.ardplayer_icon_pause, ctx.getString(R.string.pause), controlIntent(PlaybackStateCompat.ACTION_PAUSE)
        )
      )
    } else {
      notificationBuilder.addAction(
        NotificationCompat.Action(
          R.drawable.ardplayer_icon_play, ctx.getString(R.string.play), controlIntent(PlaybackStateCompat.ACTION_PLAY)
        )
      )
    }
    notificationBuilder.addAction(
      NotificationCompat.Action(
        R.drawable.ardplayer_icon_jumpforward_10, ctx.getString(R.string.jumpforward_10), controlIntent(
          PlaybackStateCompat.ACTION_FAST_FORWARD
        )
      )
    )
    // Example: with 3 items and currentIndex 2, 2 < 2 fails and next is inert; a null index falls
    // back to Int.MAX_VALUE and is inert too.
    if (player?.playlist != null) {
      notificationBuilder.addAction(
        NotificationCompat.Action(
          R.drawable.ardplayer_icon_nextclip, ctx.getString(R.string.nextclip),
          // only clickable if not last item in playlist
          if ((player?.playlist?.currentIndex ?: Int.MAX_VALUE) < (player?.playlist?.items?.size ?: 0) - 1)
            controlIntent(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
          else null
        )
      )
    }

    // Action order is prev, rewind, play/pause, forward, next with a playlist, and rewind,
    // play/pause, forward without one, so both index sets pick rewind, play/pause and forward for
    // the compact view.
    if (player?.playlist == null) {
      mediaStyle.setShowActionsInCompactView(0, 1, 2)
    } else {
      mediaStyle.setShowActionsInCompactView(1, 2, 3)
    }

    val img = currentImageEpg ?: currentImage
    if (img != null) {
      Log.i(TAG, "notify with image ${img}")
      notificationBuilder.setLargeIcon(img)
      metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, img)
    }

    // Only playing or buffering notifications are ongoing, so a paused one can be dismissed.
    notificationBuilder.setOngoing(currentState == State.PLAYING || currentState == State.BUFFERING)
    mediaSession.setMetadata(metadata.build())
    mediaSession.setSessionActivity(player?.playerContextHandler?.pendingIntent)
    notificationBuilder.setContentIntent(player?.playerContextHandler?.pendingIntent)
    val newNotification = notificationBuilder.build()
    // publish the playback state along with the first notification
    if (notification == null) mediaSession.setPlaybackState(stateBuilder.build())
    notification = newNotification
    // The notification is handed to the player's startForeground before it is posted, on every
    // rebuild, under the same NOTIFICATION_ID.
    player?.startForeground(NOTIFICATION_ID, newNotification)
    notificationManager.notify(NOTIFICATION_ID, newNotification)
  }

  internal fun setMetadata(title: String, subtitle: String) {
    metaTitle = title;
    metaSubtitle = subtitle;
    updateNotification();
  }

  internal fun setImage(url: String?) {
    loadImage(url);
    updateNotification();
  }

  /**
   * Actions are refreshed first so that they go into the same playback state build; a negative
   * progress becomes -1, and the active queue item is the current mc id resolved in the playlist,
   * or -1.
   */
  internal fun setState(state: State, progressMs: Long, speed: Float, isPlayingChanged: Boolean = false) {
    val oldState = currentState
    if (currentState != state) {
      currentState = state;
      Log.d(TAG, "setState -> $state")
    }

    updateActions()

    mediaSession.setPlaybackState(
      stateBuilder
        .setState(state.playbackState, if (progressMs < 0) -1 else progressMs, speed)
        .setActiveQueueItemId(player?.mc?.id?.let { mcid -> player?.playlist?.let { p -> p.itemForId(mcid) } }?.longId ?: -1)
        .build()
    )

    // Position-only updates publish the playback state but rebuild the notification only on a
    // state change or when isPlayingChanged is set.
    if (isPlayingChanged || oldState != currentState) updateNotification()
  }

  private fun updateActions(notify: Boolean = false) {
    // Combines the built-in actions with the delegate's supportedActions; with notify, the result
    // is published right away instead of waiting for the next setState.
    stateBuilder.setActions(internalActions or (delegate?.supportedActions ?: 0L))
    if (notify) mediaSession.setPlaybackState(stateBuilder.build())
  }

  internal fun setDuration(durationMs: Long) {
    // Equal durations return early, so repeated reports do not rebuild the notification.
    if (durationMs != metaDuration) {
      metaDuration = durationMs;
      updateNotification()
    }
  }

  /**
   * Does not refresh actions or the notification; the skip actions follow the new playlist only at
   * the next updateActions call.
   */
  internal fun setPlaylist(playlist: Playlist?) {
    mediaSession.setQueueTitle(null)
    @Suppress("DuplicatedCode", "NewApi")
    val queue = playlist?.let {
      // The queue is `items` followed by `moreOf`; ids come from longId, the same ids
      // onSkipToQueueItem resolves with itemForId. A null playlist clears the queue.
      val flat = it.items + it.moreOf
      flat.map {
        MediaSessionCompat.QueueItem(
          it.mediaMetadata?.description ?: MediaDescriptionCompat.Builder()
            .setMediaId(it.id)
            .setTitle(it.title)
            .setSubtitle(it.subtitle)
            .build(), it.longId
        )
      }.toList()
    }
    mediaSession.setQueue(queue)
  }

  /**
   * Advertised in every state regardless of playlist or delegate.
   */
  private val defaultActions =
    PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat
      .ACTION_STOP

  /**
   * Evaluated on each read, so the skip and queue actions follow whether the player has a playlist
   * at that moment.
   */
  private val dynamicStateActions get() =
    if (player?.playlist == null) 0L else PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM

  private val internalActions get() = defaultActions or dynamicStateActions

  /**
   * The lambda passed to weakReference republishes the actions so that delegate.supportedActions
   * takes effect.
   */
  override var delegate: ArdPlayerMediaSession.Delegate? by weakReference(null) { _, _ ->
    updateActions(true)
  }

  override var customActions = listOf<PlaybackStateCompat.CustomAction>()
    set(value) {
      // Equal lists return early, so no new builder is made and nothing is published.
      if (field == value) return
      field = value

      @Suppress("DuplicatedCode")
      stateBuilder = PlaybackStateCompat.Builder(stateBuilder.build().apply { customActions.clear() })
      value.forEach {
        stateBuilder.addCustomAction(it)
      }
      updateActions(true)
    }

  /**
   * Each entry carries the matching PlaybackStateCompat constant, which setState passes to
   * stateBuilder.setState.
   */
  enum class State(val playbackState: Int) {
    NONE(PlaybackStateCompat.STATE_NONE),
    STOPPED(PlaybackStateCompat.STATE_STOPPED),
    PLAYING(PlaybackStateCompat.STATE_PLAYING),
    PAUSED(PlaybackStateCompat.STATE_PAUSED),
    FAST_FORWARDING(PlaybackStateCompat.STATE_FAST_FORWARDING),
    REWINDING(PlaybackStateCompat.STATE_REWINDING),
    BUFFERING(PlaybackStateCompat.STATE_BUFFERING),
    ERROR(PlaybackStateCompat.STATE_ERROR),
    CONNECTING(PlaybackStateCompat.STATE_CONNECTING),
    SKIPPING_TO_PREVIOUS(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS),
    SKIPPING_TO_NEXT(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT),
    SKIPPING_TO_QUEUE_ITEM(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM);
  }

  /**
   * An inner class so onReceive can reach callback and player of the enclosing session.
   */
  inner class MediaControlReceiver : BroadcastReceiver() {
    val TAG = "[MediaControlReceiver]";
    val ACTION = "MediaControlAction";
    val EXTRA_ACTION = "ACTION";

    /**
     * Using the action as request code gives each action its own PendingIntent; with one shared
     * code, intents that differ only in extras would refer to the same PendingIntent.
     */
    fun createIntent(ctx: Context, action: Long): PendingIntent {
      return PendingIntent.getBroadcast(
        ctx, action.toInt(), Intent(ACTION).putExtra(EXTRA_ACTION, action),
        PendingIntent.FLAG_IMMUTABLE
      )
    }

    override fun onReceive(context: Context, intent: Intent?) {
      if (intent != null) {
        // A missing extra reads as 0, matches no branch and is logged as unknown.
        val action = intent.getLongExtra(EXTRA_ACTION, 0)
        Log.v(TAG, "received media control broadcast, action: $action")
        when (action) {
          PlaybackStateCompat.ACTION_PLAY -> callback.onPlay()
          PlaybackStateCompat.ACTION_PAUSE -> callback.onPause()
          // Rewind seeks 10 seconds back, clamped at 0, so a position of 4.0 seeks to 0.0; these
          // two buttons seek directly instead of going through the delegate's onRewind and
          // onFastForward, and an unknown currentTime seeks to 0.0.
          PlaybackStateCompat.ACTION_REWIND -> player?.seekTo(max(0.0, player?.currentTime?.minus(10) ?: 0.0))
          PlaybackStateCompat.ACTION_FAST_FORWARD -> player?.seekTo(player?.currentTime?.plus(10) ?: 0.0)
          PlaybackStateCompat.ACTION_SKIP_TO_NEXT -> callback.onSkipToNext()
          PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS -> callback.onSkipToPrevious()
          PlaybackStateCompat.ACTION_STOP -> {
            callback.onStop()
          }

          else -> Log.e(TAG, "unknown action received: $action")
        }
      }
    }
  }

  companion object {
    const val TAG = "[MediaSession]"
    const val CHANNEL_ID = "ArdPlayerService"
    /**
     * Shared by notify, cancel and startForeground, so each rebuild replaces the same
     * notification.
     */
    const val NOTIFICATION_ID = 12345
  }
}
