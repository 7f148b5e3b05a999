/*
 * Sets up the app's React Native host. Packages come from the generated PackageList, the
 * JavaScript entry module is index, developer support and the new architecture are off, and Hermes
 * is on; reactHost is built from that same reactNativeHost on each access.
 */
package com.zennonor

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import org.wonday.orientation.OrientationActivityLifecycle

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages
        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Native library loading is set up with the merged mapping before the orientation lifecycle
    // callbacks are registered for the app's activities.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance())
  }
}
