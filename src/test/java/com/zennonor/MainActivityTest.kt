/*
 * Builds MainActivity from the manifest under Robolectric and checks what start-up leaves behind:
 * application class, lifecycle state, theme, root view, registered modules and Cast receiver id.
 * The second test checks that onConfigurationChanged sends a broadcast carrying the new
 * configuration. Each test builds its own activity.
 */
package com.zennonor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.util.TypedValue
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactRootView
import com.google.android.gms.cast.framework.CastContext
import com.zennonor.standin.ReactHostStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsFromTheManifestWithTheReactHostAndCast() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        assertTrue(activity.application is MainApplication)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // The boot splash theme was applied: its postBootSplashTheme (AppTheme) resolves on the activity's theme.
        val postTheme = TypedValue()
        // With resolveRefs true, resolveAttribute returns false when no theme in the chain defines
        // the attribute, so true shows that the boot splash theme was applied; its resourceId is
        // checked next.
        assertTrue(activity.theme.resolveAttribute(com.zoontek.rnbootsplash.R.attr.postBootSplashTheme, postTheme, true))
        assertEquals(R.style.AppTheme, postTheme.resourceId)
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        // The React content is the first child of the content frame.
        assertTrue(content.getChildAt(0) is ReactRootView)
        // containsAll is used because more modules may be registered.
        assertTrue(ReactHostStandIn.modules.keys.containsAll(listOf("RNBootSplash", "Orientation")))
        assertEquals("4F8B3C2A", CastContext.getSharedInstance(activity).castOptions.receiverApplicationId)
    }

    @Test
    fun configurationChangeIsBroadcast() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val received = mutableListOf<Intent>()
        activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED)
        // A copy of the current configuration that differs only in orientation.
        val config = Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }

        activity.onConfigurationChanged(config)
        // Broadcast delivery runs through the main looper, so the looper is idled before the
        // check.
        ShadowLooper.idleMainLooper()

        // single() fails unless exactly one intent arrived; its newConfig extra holds the
        // Configuration passed in.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, received.single().getParcelableExtra("newConfig", Configuration::class.java)!!.orientation)
    }
}
