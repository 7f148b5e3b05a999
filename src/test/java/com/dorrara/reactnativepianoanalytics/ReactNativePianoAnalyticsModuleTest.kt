/*
 * Starts MainActivity under Robolectric, takes the registered ReactNativePianoAnalytics module and
 * points it at a local HTTP server, then reads back what that server receives. nextEvent takes
 * requests in arrival order and checks that each query starts with the site id. JUnit makes a new
 * instance per test, so each test has its own server, port and queue, and @After stops that
 * server.
 */
package com.dorrara.reactnativepianoanalytics

import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import com.zennonor.MainActivity
import com.zennonor.standin.ReactHostStandIn
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReactNativePianoAnalyticsModuleTest {

    /** The collect server stand-in: each request's query and JSON body. */
    private val requests = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port. The
     * handler runs on server threads, hence the blocking queue that the test thread polls.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
            // A body that is not JSON makes JSONObject throw, so nothing is queued and the test's
            // poll times out.
            requests += exchange.requestURI.query to JSONObject(body)
        }
        start()
    }
    private lateinit var module: ReactNativePianoAnalyticsModule

    @Before
    fun startAppAndInitPiano() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        module = ReactHostStandIn.modules["ReactNativePianoAnalytics"] as ReactNativePianoAnalyticsModule
        // The site comes as a Double, as a JS number does over the bridge, yet nextEvent expects
        // s=123456 in the query.
        module.initPiano(JavaOnlyMap.of("collectDomain", "http://127.0.0.1:${server.address.port}", "site", 123456.0))
        // Lets anything that initPiano posted to the main looper run before a test sends events.
        ShadowLooper.idleMainLooper()
    }

    @After
    fun stopServer() = server.stop(0)

    /** The next event the server received, after checking that its request is for the site. */
    private fun nextEvent(): JSONObject {
        val (query, body) = requests.poll(5, TimeUnit.SECONDS)!!
        assertTrue(query, query.startsWith("s=123456&"))
        return body.getJSONArray("events").single()
    }

    private fun org.json.JSONArray.single(): JSONObject {
        assertEquals(1, length())
        return getJSONObject(0)
    }

    /**
     * Every value becomes its toString form, so an array reads as compact JSON such as ["a","b"].
     */
    private fun JSONObject.values(): Map<String, String> = keys().asSequence().associateWith { get(it).toString() }

    @Test
    fun sendsPageAndMediaEventsToTheCollectServer() {
        // JS values as the bridge's toHashMap gives them: numbers as Double, arrays as ArrayList.
        module.sendEvent("page.display", JavaOnlyMap.of("page", "home", "count", 3.0, "tags", arrayListOf("a", "b"), "flag", true, "referrer", null))
        // Before createMediaInstance a media call only creates the instance from av_content_id.
        module.mediaPlaybackStart(5, JavaOnlyMap.of("av_content_id", "c0"))
        // The start at position 5 only created the c0 instance, so this stop is the first media
        // event, carrying c0 and 6.
        module.mediaPlaybackStop(6, JavaOnlyMap())
        module.createMediaInstance("c1")
        // After createMediaInstance("c1") this one start call yields two events, av.play then
        // av.start, both at 12.
        module.mediaPlaybackStart(12, JavaOnlyMap.of("av_content", "Film"))
        module.mediaPlaybackPause(20, JavaOnlyMap.of("av_content", "Film"))

        val page = nextEvent()
        assertEquals("page.display", page.getString("name"))
        // The null referrer is left out, and 3.0 arrives as "3".
        assertEquals(mapOf("page" to "home", "count" to "3", "tags" to "[\"a\",\"b\"]", "flag" to "true"), page.getJSONObject("data").values())
        val media = List(4) { nextEvent() }.map { event ->
            val data = event.getJSONObject("data")
            // optString gives "" where av_content is absent, as for the c0 stop.
            listOf(event.getString("name"), data.getString("av_content_id"), data.getInt("av_position"), data.optString("av_content"))
        }
        assertEquals(
            listOf(
                listOf("av.stop", "c0", 6, ""),
                listOf("av.play", "c1", 12, "Film"),
                listOf("av.start", "c1", 12, "Film"),
                listOf("av.pause", "c1", 20, "Film"),
            ),
            media,
        )
        // No further request arrives within 300 ms: the five events above are all that were sent.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun convertsEachSupportedJsValueAndLeavesOutTheRest() {
        module.sendEvent(
            "conversion",
            JavaOnlyMap.of(
                "bool", false, "double", 2.5, "string", "s",
                "doubles", arrayListOf(1.5, 2.0), "ints", arrayListOf(1, 2), "strings", arrayListOf("x"),
                "empty", arrayListOf<Any>(), "array", arrayOf("p", "q"),
                "map", linkedMapOf("k1" to "v1", "k2" to "v2"),
                // Left out: mixed lists, maps with non-string values, other types, null.
                "mixed", arrayListOf(1.0, "a"), "mixedMap", mapOf("k" to 1.0), "other", JavaOnlyMap(), "null", null,
            ),
        )

        val data = nextEvent().getJSONObject("data").values()
        // 2.0 reads as 2, and a Kotlin Array is sent like a list. The map becomes an array of its
        // values in insertion order, with its keys dropped.
        assertEquals(
            mapOf(
                "bool" to "false", "double" to "2.5", "string" to "s",
                "doubles" to "[1.5,2]", "ints" to "[1,2]", "strings" to "[\"x\"]", "empty" to "[]",
                "array" to "[\"p\",\"q\"]", "map" to "[\"v1\",\"v2\"]",
            ),
            data,
        )
    }

    @Test
    fun anEventRightAfterInitFromTheBridgeThreadGoesToTheNewSite() {
        // React methods run on the native modules thread, not on the main one
        val bridge = thread {
            module.initPiano(JavaOnlyMap.of("collectDomain", "http://127.0.0.1:${server.address.port}", "site", 654321.0))
            module.sendEvent("page.display", JavaOnlyMap.of("page", "home"))
        }
        // Idles the main looper until the thread ends, so any work that either call posted there
        // can run meanwhile.
        while (bridge.isAlive) ShadowLooper.idleMainLooper()
        val (query, body) = requests.poll(5, TimeUnit.SECONDS)!!
        // The first request already carries the new site, not the 123456 set before the test.
        assertTrue(query, query.startsWith("s=654321&"))
        assertEquals("page.display", body.getJSONArray("events").single().getString("name"))
    }
}
