// Stands in for the Piano Analytics Android SDK's PianoAnalytics (io.piano.android.analytics), which no
// registry here serves: sends each event as JSON over HTTP to the collect domain given at init, for its site.
package io.piano.android.analytics

import android.content.Context
import io.piano.android.analytics.model.Event
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

class PianoAnalytics private constructor(private val configuration: Configuration) {

    /** The visitor id sent with every request. */
    val visitorId: String = UUID.randomUUID().toString()

    // One thread, so requests leave in the order the events were given.
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "PianoAnalytics").apply { isDaemon = true } }

    fun sendEvents(vararg events: Event) {
        val body = JSONObject().put("events", JSONArray(events.map { it.toJson() })).toString()
        sender.execute { post(body) }
    }

    fun mediaHelper(contentId: String): MediaHelper = MediaHelper(contentId, this)

    private fun post(body: String) {
        val domain = configuration.collectDomain
        // A value with a scheme (e.g. http://127.0.0.1:8080) is used as given.
        val base = if (domain.contains("://")) domain.trimEnd('/') else "https://$domain"
        try {
            val connection = URL("$base/event?s=${configuration.site}&idclient=$visitorId")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            if (code !in 200..299) println("PianoAnalytics: collect answered $code")
            connection.disconnect()
        } catch (e: Exception) {
            println("PianoAnalytics: sending failed: $e")
        }
    }

    override fun toString(): String =
        "PianoAnalytics(site=${configuration.site}, collectDomain=${configuration.collectDomain}, visitorId=$visitorId)"

    companion object {
        private var instance: PianoAnalytics? = null

        @JvmStatic
        fun init(context: Context, configuration: Configuration): PianoAnalytics =
            PianoAnalytics(configuration).also { instance = it }

        @JvmStatic
        fun getInstance(): PianoAnalytics =
            instance ?: throw IllegalStateException("PianoAnalytics.init must be called first")
    }
}
