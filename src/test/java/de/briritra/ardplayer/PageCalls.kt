package de.briritra.ardplayer

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Calls a method of an object the page reaches through a JavaScript interface. */
fun call(target: Any, method: String, vararg args: Any): Any? =
    target.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(target, *args)

/** Calls a method of the player's "controller" interface, as the web page does. */
fun pageCall(webView: WebView, method: String, vararg args: Any): Any? =
    call(shadowOf(webView).getJavascriptInterface("controller"), method, *args)

/** Moves the clock 20 ms at a time, running the main looper, until [condition] holds ([tries] steps at most). */
fun waitFor(what: String, tries: Int = 500, condition: () -> Boolean) {
    repeat(tries) {
        // frames run as the clock moves: a pending layout holds back the main looper's other messages until then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (runCatching(condition).getOrDefault(false)) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
