/*
 * Bundles a MediaRouter route with values read from its extras bundle. Defaults are evaluated in
 * order, so target is built from the device just read and is null whenever device is null.
 */
package de.briritra.ardplayer.lib.impl.cast

import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice

public data class CastRoute(val route: MediaRouter.RouteInfo,
                     val routeDescriptor: MediaRouteDescriptor? = MediaRouteDescriptor.fromBundle(route.extras),
                     val device: CastDevice? = CastDevice.getFromBundle(route.extras),
                     val target: CastTarget? = CastTarget.forDevice(route, device)
)
