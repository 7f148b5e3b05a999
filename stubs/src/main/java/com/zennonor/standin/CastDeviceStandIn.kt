// Stands in for plain Google Cast devices on the network and for Play services' media route provider that
// lists them: each added device is a MediaRouter route carrying its CastDevice, and selecting the route
// starts a Cast session on it (see CastShadows.kt).
package com.zennonor.standin

import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow

object CastDeviceStandIn {
    class Device(val castDevice: CastDevice, val status: String) {
        var volume = 1.0
    }

    private val devices = linkedMapOf<String, Device>()
    private var provider: CastRouteProvider? = null

    /** Every session started on a stand-in device, in order. */
    val sessions = mutableListOf<CastSession>()

    /**
     * Puts a device on the network: Play services' provider lists it as a route for the CastContext's
     * receiver application. Needs the shared CastContext.
     */
    fun addDevice(id: String, friendlyName: String, modelName: String, videoOut: Boolean = true, status: String = ""): CastDevice {
        val capabilities = if (videoOut) {
            CastDevice.CAPABILITY_VIDEO_OUT or CastDevice.CAPABILITY_AUDIO_OUT
        } else {
            CastDevice.CAPABILITY_AUDIO_OUT
        }
        val castDevice = CastDevice::class.java.declaredConstructors.single { it.parameterCount == 19 }.run {
            isAccessible = true
            newInstance(
                id, null, friendlyName, modelName, "1", 0, null, capabilities, 0, null, null, 0, null, null, null,
                false, null, null, null,
            ) as CastDevice
        }
        devices[id] = Device(castDevice, status)
        publish()
        return castDevice
    }

    fun removeDevice(id: String) {
        devices.remove(id)
        publish()
    }

    /** The shadow of the session the app's SessionManager holds now. */
    fun currentSession(): ShadowCastSession? = ShadowCastContext.sharedShadow?.sessionManager?.currentCastSession
        ?.let { Shadow.extract(it) }

    private fun publish() {
        val castContext = checkNotNull(ShadowCastContext.sharedShadow) { "no CastContext yet" }
        val routeProvider = provider ?: CastRouteProvider(castContext).also {
            provider = it
            MediaRouter.getInstance(castContext.context).addProvider(it)
        }
        val category = CastMediaControlIntent.categoryForCast(
            castContext.getCastOptions().receiverApplicationId,
        )
        routeProvider.descriptor = MediaRouteProviderDescriptor.Builder().addRoutes(
            devices.values.map { device ->
                MediaRouteDescriptor.Builder(device.castDevice.deviceId, device.castDevice.friendlyName)
                    .setDescription(device.status)
                    .addControlFilter(IntentFilter().apply { addCategory(category) })
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setExtras(Bundle().also { device.castDevice.putInBundle(it) })
                    .build()
            },
        ).build()
    }

    /** A session ended: its route is no longer selected. */
    internal fun routeSessionEnded(device: Device) {
        val router = ShadowCastContext.sharedShadow?.let { MediaRouter.getInstance(it.context) } ?: return
        val selected = router.selectedRoute
        if (selected.providerInstance === provider && selected.id.endsWith(device.castDevice.deviceId)) {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        }
    }

    private class CastRouteProvider(private val castContext: ShadowCastContext) : MediaRouteProvider(castContext.context) {
        override fun onCreateRouteController(routeId: String): RouteController = object : RouteController() {
            override fun onSelect() {
                val device = devices[routeId] ?: return
                Shadow.extract<ShadowSessionManager>(castContext.sessionManager).start(device)
            }

            override fun onUnselect(reason: Int) {
                val session = castContext.sessionManager.currentCastSession ?: return
                if (session.castDevice?.deviceId == routeId && !session.isDisconnecting) {
                    castContext.sessionManager.endCurrentSession(reason == MediaRouter.UNSELECT_REASON_STOPPED)
                }
            }
        }
    }

    /** A request's result: Play services delivers it on the main thread after the call returns. */
    class PendingStandInResult<R : Result>(private val result: R) : PendingResult<R>() {
        private var canceled = false

        override fun await(): R = result

        override fun await(time: Long, unit: TimeUnit): R = result

        override fun cancel() {
            canceled = true
        }

        override fun isCanceled(): Boolean = canceled

        override fun setResultCallback(callback: ResultCallback<in R>) {
            post { if (!canceled) callback.onResult(result) }
        }

        override fun setResultCallback(callback: ResultCallback<in R>, time: Long, unit: TimeUnit) {
            setResultCallback(callback)
        }
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal fun postDelayed(delayMs: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
    }

    internal fun reset() {
        devices.clear()
        sessions.clear()
        provider = null
        // The app's MediaRouter holds the platform router, which Robolectric resets after each test.
        MediaRouter.resetGlobalRouter()
    }
}
