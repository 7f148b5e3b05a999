package com.facebook.react

import android.app.Application
import com.dorrara.reactnativepianoanalytics.ReactNativePianoAnalyticsPackage
import com.zoontek.rnbootsplash.RNBootSplashPackage
import de.briritra.ardplayer.ArdPlayerPackage
import org.wonday.orientation.OrientationPackage

/**
 * The packages that this app links, as React Native's build would list them from the app's
 * dependencies: the npm libraries' packages and the project's own.
 */
class PackageList(private val host: ReactNativeHost?, private val application: Application?) {

    constructor(host: ReactNativeHost) : this(host, null)

    constructor(application: Application) : this(null, application)

    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(
            RNBootSplashPackage(),
            OrientationPackage(),
            ReactNativePianoAnalyticsPackage(),
            ArdPlayerPackage(),
        )
}
