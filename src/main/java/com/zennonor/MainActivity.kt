package com.zennonor

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.android.gms.cast.framework.CastContext
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "ZennoNor"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  /**
   * On config change, resend broadcast event to RN render cycle
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
      super.onConfigurationChanged(newConfig)
      // Receivers must register for exactly "onConfigurationChanged"; the Configuration goes along
      // as the parcelable "newConfig" extra.
      val broadcast = Intent("onConfigurationChanged")
      broadcast.putExtra("newConfig", newConfig)
      this.sendBroadcast(broadcast)
  }

  /**
   * On create, init boot splash screen. Then start the compononents.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
      // Runs before super.onCreate so the BootTheme splash is applied before the activity's own
      // content is created.
      RNBootSplash.init(this, R.style.BootTheme) // <- display the generated bootsplash.
      // Passing null drops any saved instance state, so the activity always starts fresh instead
      // of restoring earlier views.
      super.onCreate(null)
      CastContext.getSharedInstance(this) // Init Chromecast on app launch
  }
}
