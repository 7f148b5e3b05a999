/*
 * Bridges JavaScript calls to the Piano analytics SDK. initPiano must run first, because every
 * other method fetches the tracker through PianoAnalytics.getInstance(). sendEvent and the media
 * methods turn their ReadableMap argument into SDK Property objects through mapToPropertyList,
 * which drops and logs any value it cannot convert. The media methods share one MediaHelper held
 * in myMedia. While it is null, each media method only tries to create it from the av_content_id
 * key and reports nothing, so playback events are sent only from later calls.
 */
package com.dorrara.reactnativepianoanalytics

import android.os.Handler
import android.os.Looper
import android.util.SparseLongArray
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import io.piano.android.analytics.Configuration
import io.piano.android.analytics.MediaHelper
import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName
import java.util.concurrent.FutureTask

class ReactNativePianoAnalyticsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  companion object {
    const val NAME = "ReactNativePianoAnalytics"
  }

  /**
   * The one media session shared by setMediaProps and every playback method. It is null until
   * createMediaInstance runs, and in this class it is only ever replaced, never cleared.
   */
  private var myMedia: MediaHelper? = null

  @ReactMethod
  fun initPiano(config: ReadableMap) {
    val collectDomain = config.getString("collectDomain")!!
    // Numbers from JavaScript are read as Double and truncated, so 1234.0 becomes site 1234.
    val site = config.getDouble("site").toInt()
    val myConfiguration =
      Configuration.Builder(
        collectDomain,
        site
      )
        .build()
    // Init runs on the main thread. Called from another thread, this waits for it, so the calls that
    // follow already find the instance.
    val init = FutureTask {
      PianoAnalytics.init(reactApplicationContext, myConfiguration)
    }
    // When already on the main thread, the task runs inline; posting it and then calling get()
    // here would block the main thread waiting for work queued behind itself.
    if (Looper.myLooper() == reactApplicationContext.mainLooper) {
      init.run()
    } else {
      Handler(reactApplicationContext.mainLooper).post(init)
      // Blocks the calling thread until init has run on the main thread; an exception thrown by
      // init comes back from get() wrapped in ExecutionException.
      init.get()
    }

  }

  @ReactMethod
  fun getPianoUser() {
    // Writes the tracker's toString() to standard output; nothing is returned to JavaScript.
    println(PianoAnalytics.getInstance().toString())
  }

  private fun mapToPropertyList(map: ReadableMap): List<Property> {
    val propertyList = mutableListOf<Property>()
    // Each entry is matched on its runtime type, and an entry that fits no branch or whose
    // conversion throws is logged and skipped, so the result can hold fewer properties than the
    // map has keys.
    for ((key, value) in map.toHashMap()) {
      val propertyName = PropertyName(key)
      var property: Property? = null
      try {
        when (value) {
          is Boolean -> property = Property(propertyName, value)
          is Int -> property = Property(propertyName, value)
          is Long -> property = Property(propertyName, value)
          is Double -> property = Property(propertyName, value)
          is String -> property = Property(propertyName, value)
          is Array<*> -> {
            try {
              when {
                value.isArrayOf<Double>() -> property = Property(propertyName, value as Array<Double>)
                value.isArrayOf<Int>() -> property = Property(propertyName, value as Array<Int>)
                value.isArrayOf<String>() -> property = Property(propertyName, value as Array<String>)
                else -> throw IllegalArgumentException("Unsupported array type")
              }
            } catch (e: Exception) {
              logError("Error processing Array<*> for key: $key", e)
            }
          }
          is ArrayList<*> -> {
            try {
              when {
                // Branches are tried in the order Double, Int, String, so [1.0, 2.5] becomes a
                // Double array. A mixed list such as ["a", 1.0] matches none and is skipped, and
                // an empty list passes the first all() check and becomes an empty Double array.
                value.all { it is Double } -> property = Property(
                  propertyName,
                  (value as ArrayList<Double>).toTypedArray()
                )

                value.all { it is Int } -> property = Property(
                  propertyName,
                  (value as ArrayList<Int>).toTypedArray()
                )

                value.all { it is String } -> property = Property(
                  propertyName,
                  (value as ArrayList<String>).toTypedArray()
                )

                else -> throw IllegalArgumentException("Unsupported ArrayList type")
              }
            } catch (e: Exception) {
              logError("Error processing ArrayList<*> for key: $key", e)
            }
          }
          is Map<*, *> -> {
            try {
              // Only the values are kept, as a String array with the keys dropped, so {a: "x", b:
              // "y"} gives ["x", "y"]; any non-String value makes the cast throw and the whole key
              // is skipped.
              val stringArray = value.values.map { it as String }.toTypedArray()
              property = Property(propertyName, stringArray)
            } catch (e: Exception) {
              logError("Error processing Map<*, *> for key: $key", e)
            }
          }
          else -> {
            // A null value also lands here and is reported with the type shown as null.
            logError("Unsupported property type for key: $key. Type: ${value?.javaClass ?: "null"}")
          }
        }
      } catch (e: Exception) {
        logError("Error processing property for key: $key", e)
      }
      if (property != null) {
        propertyList.add(property)
      }
    }
    return propertyList
  }

  /**
   * Errors go to standard output, with the stack trace when an exception is passed, and are not
   * reported back to JavaScript.
   */
  private fun logError(message: String, e: Exception? = null) {
    println("Error: $message")
    e?.printStackTrace()
  }

  // EVENTS
  @ReactMethod
  fun sendEvent(eventName: String, params: ReadableMap) {
    val collectProps = mapToPropertyList(params)
    val myTracker = PianoAnalytics.getInstance()
    // Every property converted from params is spread into the builder, so the single event carries
    // all of them.
    fun event(name: String) = Event.Builder(name).properties(*collectProps.toTypedArray()).build()
    myTracker.sendEvents(
      event(eventName)
    )
  }

  // Methods for MEDIA TRACK INSTANCE
  // You need an instance of tracker
  @ReactMethod
  fun createMediaInstance(contentId: String) {
    println("PianoRN - creating media instance with contentID $contentId")

    val heartbeat = SparseLongArray()
    heartbeat.put(0, 10)
    heartbeat.put(5, 30)
    val bufferHeartbeat = SparseLongArray()
    bufferHeartbeat.put(0, 5)
    // Any earlier helper is replaced, so calling this mid-session starts a new one for contentId;
    // it reads the tracker through getInstance(), so initPiano must come first.
    myMedia = PianoAnalytics.getInstance()
      .mediaHelper(contentId)
      .setHeartbeat(heartbeat)
      .setBufferHeartbeat(bufferHeartbeat)
  }

  /**
   * While no helper exists, a call only creates one when props holds av_content_id, and the other
   * props are not applied. From the next call on, all props, including av_content_id, are
   * converted and set as extra props.
   */
  @ReactMethod
  fun setMediaProps(props: ReadableMap?) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = props?.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // get properties
      val mediaProps = props?.let { mapToPropertyList(it) }

      if (mediaProps != null) {
        myMedia?.setExtraProps(*mediaProps.toTypedArray())
      }
    }
  }


  @ReactMethod
  fun mediaPlaybackStart(cursor: Int?, config: ReadableMap) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = config.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // map properties
      val playbackProps = mapToPropertyList(config)

      // Both play and playbackStart are sent, in this order, with the same cursor and properties.
      myMedia!!.play(cursor!!, *playbackProps.toTypedArray())
      myMedia!!.playbackStart(cursor, *playbackProps.toTypedArray())
    }
  }

  @ReactMethod
  fun mediaPlaybackPause(cursor: Int?, config: ReadableMap) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = config.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // get properties
      val playbackProps = mapToPropertyList(config)

      myMedia!!.playbackPaused(cursor!!, *playbackProps.toTypedArray())
    }
  }

  @ReactMethod
  fun mediaPlaybackResumed(cursor: Int?, config: ReadableMap) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = config.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // get properties
      val playbackProps = mapToPropertyList(config)

      myMedia!!.playbackResumed(cursor!!, *playbackProps.toTypedArray())

    }
  }

  @ReactMethod
  fun mediaPlaybackStop(cursor: Int?, config: ReadableMap) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = config.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // get properties
      val playbackProps = mapToPropertyList(config)

      myMedia!!.playbackStopped(cursor!!, *playbackProps.toTypedArray())
    }
  }

  @ReactMethod
  fun mediaSeek(oldCursor: Int?, newCursor: Int?, config: ReadableMap) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = config.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // get properties
      val playbackProps = mapToPropertyList(config)

      // Reports the move from oldCursor to newCursor in one call, whereas seekStart takes only one
      // cursor.
      myMedia!!.seek(oldCursor!!, newCursor!!, *playbackProps.toTypedArray())
    }
  }

  @ReactMethod
  fun mediaSeekStart(cursor: Int?, config: ReadableMap) {
    // init media if not properly initialized
    if (myMedia == null) {
      val contentID = config.getString("av_content_id")
      if (contentID != null) {
        createMediaInstance(contentID)
      }
    } else {
      // get properties
      val playbackProps = mapToPropertyList(config)

      myMedia!!.seekStart(cursor!!, *playbackProps.toTypedArray())
    }
  }
}
