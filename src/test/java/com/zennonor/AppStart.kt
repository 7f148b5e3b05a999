package com.zennonor

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.cast.framework.CastContext
import com.zennonor.standin.ReactHostStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (MainApplication, then the manifest's launcher activity) and prints what
 * it shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("application: ${activity.application.javaClass.name}")
        println("activity: ${activity.javaClass.name}, state ${activity.lifecycle.currentState}")
        println("view tree:")
        printTree(activity.window.decorView, "  ")
        println("React host stand-in: native modules ${ReactHostStandIn.modules.keys}, view managers ${ReactHostStandIn.viewManagers.keys}")
        println("Cast context receiver id: ${CastContext.getSharedInstance(activity).castOptions.receiverApplicationId}")
    }

    private fun printTree(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) " #" + view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.name}$id ${view.width}x${view.height}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTree(view.getChildAt(it), "$indent  ") }
    }
}
