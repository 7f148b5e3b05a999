/*
 * Exposes ReactNativePianoAnalyticsModule to React Native as this package's only native module,
 * and registers no view managers.
 */
package com.dorrara.reactnativepianoanalytics

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativePianoAnalyticsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Each call builds a new module bound to the given context.
    return listOf(ReactNativePianoAnalyticsModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
