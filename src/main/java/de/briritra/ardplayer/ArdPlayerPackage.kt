/*
 * Supplies React Native with two view managers and no native modules, so everything this package
 * exposes to JS is a view.
 */
package de.briritra.ardplayer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Links the player views to React Native: "ArdPlayerView" and "ArdPlayerAudioView".
 */
class ArdPlayerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return emptyList()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // Both managers get the same context, and each call builds a new pair.
    return listOf(ArdPlayerViewManager(reactContext), ArdPlayerAudioViewManager(reactContext))
  }
}
