// Robolectric shadows that stand in for React Native's native runtime (see ReactHostStandIn.kt):
// SoLoader loads nothing, Arguments gives Java-only maps and arrays, and ReactActivityDelegate loads the
// app by setting a React root view as the activity's content on the stand-in's React context.
package com.zennonor.standin

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, mapping: ExternalSoMapping?) = Unit

        /**
         * Loads nothing and reports success, where SoLoader itself loads the named native library.
         */
        @JvmStatic
        @Implementation
        fun loadLibrary(name: String): Boolean = true
    }
}

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * Gives a Java-only map, where React Native's Arguments gives a natively backed
         * WritableNativeMap; createArray likewise.
         */
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

@Implements(ReactActivityDelegate::class)
class ShadowReactActivityDelegate {
    @RealObject
    private lateinit var delegate: ReactActivityDelegate

    private val activity: Activity
        get() = ReflectionHelpers.callInstanceMethod(delegate, "getPlainActivity")

    @Implementation
    fun onCreate(savedInstanceState: Bundle?) {
        ReactHostStandIn.start(activity)
        // Sets a bare root view; unlike the real delegate, no app component is started on it.
        activity.setContentView(ReactRootView(activity))
    }

    @Implementation
    fun onResume() {
        ReactHostStandIn.context?.onHostResume(activity)
    }

    @Implementation
    fun onPause() {
        ReactHostStandIn.context?.onHostPause()
    }

    @Implementation
    fun onDestroy() {
        ReactHostStandIn.context?.onHostDestroy()
    }

    @Implementation
    fun onConfigurationChanged(newConfig: Configuration) = Unit

    @Implementation
    fun onWindowFocusChanged(hasFocus: Boolean) = Unit

    @Implementation
    fun onUserLeaveHint() = Unit

    @Implementation
    fun onBackPressed(): Boolean = false
}
