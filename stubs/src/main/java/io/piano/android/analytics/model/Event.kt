// Stands in for the Piano Analytics Android SDK's Event (io.piano.android.analytics.model), which no
// registry here serves: an event name and its properties.
package io.piano.android.analytics.model

import org.json.JSONObject

class Event private constructor(val name: String, val properties: List<Property>) {

    /** The event as the collect server takes it: {"name": …, "data": {property: value, …}}. */
    fun toJson(): JSONObject {
        val data = JSONObject()
        properties.forEach { data.put(it.name.key, it.jsonValue()) }
        return JSONObject().put("name", name).put("data", data)
    }

    class Builder(private val name: String) {
        private val properties = mutableListOf<Property>()

        fun properties(vararg properties: Property): Builder = apply { this.properties += properties }

        fun build(): Event = Event(name, properties.toList())
    }
}
