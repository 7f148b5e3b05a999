package de.briritra.ardplayer

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.view.children
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.zennonor.MainActivity
import com.zennonor.standin.ReactHostStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the native side sends to the page, in order. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The JS side's part is played through the view manager [managerName] that the React host stand-in
 * created (views get the tag [tag]); the web page's part by calling the player's JavaScript
 * interfaces as the page would.
 */
abstract class ReactViewHarness<V : ArdPlayerView>(private val managerName: String, private val tag: Int) {
    protected val playerConfig = """{"generic":{"isAutoplay":true},"pluginData":{}}"""
    protected open val mediaCollection = """{"streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp4",
        "mimeType":"video/mp4","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}"""

    protected lateinit var activity: MainActivity
    protected lateinit var manager: ArdPlayerViewManager
    protected lateinit var view: V

    protected val webView get() = view.playerView!!.children.filterIsInstance<WebView>().single()
    protected val lastScript get() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    @Suppress("UNCHECKED_CAST")
    protected open fun createView(vararg props: Any) {
        // the view manager lays out its views on every frame: frames only come as the test moves the clock
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        manager = ReactHostStandIn.viewManagers[managerName] as ArdPlayerViewManager
        view = manager.createView(tag, ThemedReactContext(ReactHostStandIn.context!!, activity), ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null) as V
    }

    protected fun setProps(vararg props: Any) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))

    protected fun page(method: String, vararg args: Any) = pageCall(webView, method, *args)

    protected fun events(name: String) = ReactHostStandIn.events(name).filter { it.first == tag }.map { it.second as ReadableMap }
}
