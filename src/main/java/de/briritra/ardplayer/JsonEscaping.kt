package de.briritra.ardplayer

import kotlinx.serialization.json.JsonPrimitive

/**
 * Null becomes "", and the text is escaped as JSON does for embedding in a JSON string, e.g.
 * a"b → a\"b.
 */
fun jsonEscaped(input: String?): String {
  return JsonPrimitive(input.orEmpty()).toString().removeSurrounding("\"")
}
