package de.briritra.ardplayer

/**
 * Null becomes "", and each double quote is backslash-escaped for embedding in a JSON string, e.g.
 * a"b → a\"b.
 */
fun getString(input: String?): String {
  return input.orEmpty().replace("\"", "\\\"")
}
