package de.briritra.ardplayer.lib

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.TypedValue
import android.view.KeyEvent
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.util.TypedValueCompat
import com.google.android.gms.cast.CastDevice
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible
import kotlin.math.roundToInt
import kotlin.sequences.sequence
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow

const val TAG = "[Utils]"

/* Various extension functions and variables for general purposes */

/**
 * Versuches to get user-recognizable name for [CastDevice]
 * based on its raw [CastDevice.modelName]
 */
val CastDevice.trackingModelName: String
	get() =
		if (modelName == "Chromecast")
			"$modelName ${this.deviceVersion}"
		else modelName


/**
 * This function will signal whether a [KeyEvent] is for a key that is handled
 * by the player's media session.
 *
 * The codes are as follows:
 * - [KeyEvent.KEYCODE_MENU]
 * - [KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE]
 * - [KeyEvent.KEYCODE_MEDIA_STOP]
 * - [KeyEvent.KEYCODE_MEDIA_REWIND]
 * - [KeyEvent.KEYCODE_MEDIA_FAST_FORWARD]
 * - [KeyEvent.KEYCODE_MEDIA_PLAY]
 * - [KeyEvent.KEYCODE_MEDIA_PAUSE]
 */
fun KeyEvent.isCoreSupportedMediaKey(): Boolean
	= keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
		keyCode == KeyEvent.KEYCODE_MENU ||
		keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
		keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
		keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
		keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
		keyCode == KeyEvent.KEYCODE_MEDIA_STOP


/**
 * Determines whether calling [Player.setAudioOutput] with [this][AudioDeviceInfo]
 * requires resetting [Player]'s [Surface] after the audio output was set.
 */
val AudioDeviceInfo.changeRequiresPlayerReset: Boolean
	get() =
		when (type) {
			AudioDeviceInfo.TYPE_WIRED_HEADSET,
			AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
			AudioDeviceInfo.TYPE_LINE_ANALOG,
			AudioDeviceInfo.TYPE_LINE_DIGITAL,
			AudioDeviceInfo.TYPE_HDMI,
			AudioDeviceInfo.TYPE_HDMI_ARC,
			AudioDeviceInfo.TYPE_USB_DEVICE,
			AudioDeviceInfo.TYPE_USB_ACCESSORY,
			AudioDeviceInfo.TYPE_DOCK,
			AudioDeviceInfo.TYPE_AUX_LINE,
			AudioDeviceInfo.TYPE_USB_HEADSET,
			AudioDeviceInfo.TYPE_HEARING_AID,
			AudioDeviceInfo.TYPE_BLE_HEADSET,
			AudioDeviceInfo.TYPE_BLE_SPEAKER,
			AudioDeviceInfo.TYPE_HDMI_EARC,
			AudioDeviceInfo.TYPE_BLE_BROADCAST -> true
			else -> false
		}


/**
 * Abstraction of getting the current Volume Gain in percent.
 * The multiplier is based on:
 * - [AudioManager.getStreamVolume]
 * - [AudioManager.getStreamMinVolume] (on [Build.VERSION_CODES.P] and up)
 * - [AudioManager.getStreamMaxVolume]
 */
val AudioManager?.currentMediaVolume: Float
	get() =
		this?.let {
			// A stream minimum exists only from API 28. Below that, 0 is assumed.
			val min =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					it.getStreamMinVolume(AudioManager.STREAM_MUSIC)
				else 0
			val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			// The value is offset by the minimum so the percentage spans min..max. For example,
			// min 1, max 15, volume 8 gives 7 / 14 = 50f.
			val current = it.getStreamVolume(AudioManager.STREAM_MUSIC) - min
			val percent = current.toFloat().div(max - min)

			percent * 100f
		} ?: 100f


/**
 * Abstraction of setting the current Volume [this] in percent.
 * The multiplier is based on:
 * - [AudioManager.setStreamVolume]
 * - [AudioManager.getStreamMinVolume] (on [Build.VERSION_CODES.P] and up)
 * - [AudioManager.getStreamMaxVolume]
 */
fun AudioManager?.setMediaVolume(target: Float) {
	this
		?.also {
			val min =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					it.getStreamMinVolume(AudioManager.STREAM_MUSIC)
				else 0
			val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
			// toInt truncates. For example, min 1, max 15, target 50f gives (14 * 50 / 100) = 7,
			// plus 1 = 8.
			val newVolume = ((max - min) * target / 100f).toInt() + min
			try {
				// Flags 0 changes the volume without showing system UI or playing a sound.
				it.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
			} catch (e: SecurityException) {
				Log.e(TAG, "could not set volume", e)
			}
		} ?: Log.e(TAG, "cannot set volume on null AudioManager")
}


/**
 * Predicate indicating whether this [Context] is (nested) based on theme
 * [other] [Context] and therefore might receive the same style and color values.
 * @param other Theme [Context] that should be checked for `this`
 * @return `true` if `this` [Context] should get the same style as [other] by default
 */
fun Context.descendsFrom(other: Context?): Boolean = other
	?.let {
		// Identity check, then both the AppCompat and the platform ContextThemeWrapper are
		// unwrapped. Any other wrapper ends the walk with false.
		if (this === other) true
		else when (this) {
			is ContextThemeWrapper -> baseContext.descendsFrom(other)
			is android.view.ContextThemeWrapper -> baseContext.descendsFrom(other)
			else -> false
		}
	}
	?: false


/**
 * Gibt [android]'s [ApplicationInfo] Objekt zurück, wobei mit dem Flag [GET_META_DATA]
 * beim Aufruf von [PackageManager.getApplicationInfo(String, Int)]
 * sichergestellt wird, dass das [ApplicationInfo.metaData] Property auch gesetzt wird.
 */
val Context.applicationInfoWithMetadata: ApplicationInfo
	@Throws(PackageManager.NameNotFoundException::class)
	get() =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			/**
			 * From API 33 the flags are passed as ApplicationInfoFlags; the Int overload is used
			 * only below that.
			 */
			applicationContext.packageManager.getApplicationInfo(
				applicationContext.packageName,
				PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
			)
		else
			applicationContext.packageManager.getApplicationInfo(
				applicationContext.packageName,
				PackageManager.GET_META_DATA
			)


/**
 * Helper function to get if the current application is running in the mode
 * [Configuration.UI_MODE_TYPE_TELEVISION]
 */
val Context.isTV: Boolean
	get() {
		val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
		return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
	}


/**
 * Converts [Number] in [dp] to [Int] in [px]
 */
inline val Number.dpInt
	/**
	 * Rounds to the nearest pixel, so 10 dp at density 1.25 gives 12.5f and then 13.
	 */
	@Suppress("NOTHING_TO_INLINE") inline get() = dpFloat.roundToInt()


/**
 * Converts [Number] in [dp] to [Float] in [px]
 */
inline val Number.dpFloat
	/**
	 * Uses the system display metrics, not a Context, so per-context density overrides are
	 * ignored. For example, at density 1.5, 10 dp gives 15f px.
	 */
	@Suppress("NOTHING_TO_INLINE") inline get() = TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP,
		this.toFloat(),
		Resources.getSystem().displayMetrics
	)


/**
 * Converts [Number] in [px] to [Int] in [dp]
 */
inline val Number.pxDpInt
	@Suppress("NOTHING_TO_INLINE") inline get() = pxDpFloat.roundToInt()


/**
 * Converts [Number] in [px] to [Float] in [dp]
 */
inline val Number.pxDpFloat
	/**
	 * Inverse of dpFloat. For example, at density 1.5, 15 px gives 10f dp.
	 */
	@Suppress("NOTHING_TO_INLINE") inline get() = TypedValueCompat.deriveDimension(
		TypedValue.COMPLEX_UNIT_DIP,
		this.toFloat(),
		Resources.getSystem().displayMetrics
	)


/**
 * Chunks the [Sequence], grouping zero or more adjacent elements by a given predicate.
 *
 * The method will iterate through the sequence of elements, invoking the `predicate`
 * with the previous and the current item. Whenever it evaluates to `true`, the current
 * chunk is closed and a new one is started with the current item.
 *
 * @return A `Sequence` of `List<T>` containing the chunks of adjacent elements.
 */
fun <T> Sequence<T>.chunkedBy(predicate: (T, T) -> Boolean): Sequence<List<T>> = sequence {
	val currentList = mutableListOf<T>()
	var previous: T? = null
	this@chunkedBy
		.forEach {
			// The predicate runs only from the second element on, so the first item never closes a
			// chunk. A null previous element (for nullable T) also skips the predicate and never
			// splits.
			if (previous?.let { previous -> predicate(previous, it) } == true) {
				// commit, stop and clear current list
				yield(currentList.toList())
				currentList.clear()
			}
			previous = it
			// always add the current item to the new list
			currentList.add(it)
		}

	// Empty input yields no chunks at all. The last chunk is yielded without a copy because the
	// list is not touched afterwards.
	if (currentList.isNotEmpty())
		yield(currentList)
}


/**
 * This function will call [Iterable.forEach] on the [receiver][Iterable] but will
 * guard each call to [forEach] with a `catch` that will catch [Throwable]s (as most
 * things inherit from it) and use those to call [Log.e].
 */
fun <T> Iterable<T>.forEachCatching(errorTag: String, errorMsg: String, action: (T) -> Unit) =
	this
		.forEach {
			// A failing action is logged and the remaining elements are still processed.
			kotlin.runCatching { action(it) }
				.onFailure { Log.e(errorTag, errorMsg, it) }
		}


/**
 * A conflated [Flow] that emits an element and then waits [delayMillis] before
 * emitting again; elements arriving in the meantime are conflated to the latest one.
 * This works great if the emits are more frequent than the collectors can handle
 * and are prone to overloading the UI (or other consumers).
 */
fun <T> Flow<T>.throttleLatest(
	delayMillis: Long,
): Flow<T> {
	// Conflating upstream lets the source keep producing during the delay. Only the newest value
	// is kept and emitted once the delay ends.
	val conflated = conflate()
	return flow {
		conflated.collect { value ->
			emit(value)
			// Delaying after emit sends the first value at once, then at most one value per
			// delayMillis.
			delay(delayMillis)
		}
	}
}


/**
 * Providing a reference delegate as a sort of [WeakReference]. The underlying type
 * of this property will be [T?][T]. When setting the [getDefaultValue] value, the
 * property's value will call the [getDefaultValue] everytime the current value would
 * return `null` indicating that the [WeakReference] was cleaned up.
 */
fun <T> weakReference(
	initialRef: T? = null,
	getDefaultValue: (() -> T)? = null,
	valueChange: ((old: T?, new: T?) -> Unit)? = null
): ReadWriteProperty<Any?, T?> =
	object : ReadWriteProperty<Any?, T?> {
		/** Reference value at [KProperty] used in this class */
		var reference: WeakReference<T>? = initialRef?.let(::WeakReference)

		// The default is not stored. It is invoked again on every read while the referent is gone.
		override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
			reference?.get()
				?: getDefaultValue?.invoke()

		override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
			// Receives the old referent, which is null if already collected, before it is
			// replaced. It runs on every set, even with an equal value.
			valueChange?.invoke(reference?.get(), value)
			reference = value?.let(::WeakReference)
		}
	}


/**
 * Extension function checking whether the [Lazy] delegate of `this` property
 * was already initialized. Properties without a [Lazy] delegate count as initialized.
 */
fun KProperty0<*>.isLazyInitialized(): Boolean {
	// Reading delegate needs isAccessible set. The previous flag is restored right after.
	val oldAccess = isAccessible
	isAccessible = true
	val lazyDelegate = getDelegate()
	isAccessible = oldAccess
	// A property with no delegate, or one that is not Lazy, counts as initialized.
	return if (lazyDelegate !is Lazy<*>)
		true
	else
		lazyDelegate.isInitialized()
}
