/*
 * Serializable description of a cast target, built from a MediaRouter route and its CastDevice by
 * forDevice and turned into a string by encode. Targets sort with audio before video, then by
 * label.
 */
package de.briritra.ardplayer.lib.impl.cast

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import de.briritra.ardplayer.lib.trackingModelName
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable

@Serializable
public data class CastTarget(
    val id: String,
    val modelName : String,
    val label: String,
    val type: CastTargetType,
    val available: Boolean,
    val status: String
): Comparable<CastTarget> {
    public companion object {
        public fun forDevice(route: MediaRouter.RouteInfo, device: CastDevice?): CastTarget? = device?.let {
            val id = route.id
            val modelName = device.trackingModelName
            // The label falls back from friendly name to model name to device id, skipping blank
            // values.
            val label = device.friendlyName.takeIf { it.isNotBlank() }
                ?: device.modelName.takeIf { it.isNotBlank() }
                ?: device.deviceId
            val type = when(device.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT)) {
                true -> CastTargetType.VIDEO
                false -> CastTargetType.AUDIO
            }
            // status keeps the route description only when it differs from the device model name;
            // a matching or missing description gives an empty string.
            val status = route.description.orEmpty().takeIf { it != device.modelName }.orEmpty()
            // Targets built here are always marked available.
            CastTarget(id, modelName, label, type, true, status)
        }
    }

    public fun encode(): String = format.encodeToString(serializer(), this)

    /**
     * Differing types put AUDIO first; equal types compare labels, so AUDIO "B" sorts before VIDEO
     * "A".
     */
    override fun compareTo(other: CastTarget): Int = when(other.type == type) {
        false -> if (type == CastTargetType.AUDIO) -1 else 1
        true -> label.compareTo(other.label)
    }
}
