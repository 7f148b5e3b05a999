/*
 * Checks JSON decoding of three model types: PlayerConfig and MediaCollection through their own
 * decodeFromString, and PianoEvent through the package's format with its serializer. The first two
 * tests cover null input, a valid document, a document in the legacy shape and one that breaks a
 * rule or is not JSON, and assert on the result or the exception type. The PianoEvent test also
 * encodes the event back and compares the JSON trees.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelDecodingTest {

    /**
     * A minimal valid collection with one main stream, one mp4 media entry, one audio, a title and
     * one preview image.
     */
    private val mediaCollection = """{"streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp4",
        "mimeType":"video/mp4","audios":[{"kind":"standard","languageCode":"deu"}]}]}],
        "meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}"""

    @Test
    fun playerConfigDecodesAndReportsLegacyAndMalformedInput() {
        assertNull(PlayerConfig.decodeFromString(null))
        // The unknown top-level key and the empty pluginData must not make decoding fail.
        val config = PlayerConfig.decodeFromString("""{"generic":{"isAutoplay":true},"pluginData":{},"unknown":1}""")!!
        assertEquals(true, config.generic?.isAutoplay)

        assertThrows(LegacyFormatException::class.java) { PlayerConfig.decodeFromString("""{"_autoplay":true}""") }
        val missing = assertThrows(IllegalArgumentException::class.java) { PlayerConfig.decodeFromString("{}") }
        // assertThrows also accepts subclasses, so this line makes sure that a document missing
        // its fields is not reported as legacy.
        assertTrue(missing !is LegacyFormatException)
        assertThrows(IllegalArgumentException::class.java) { PlayerConfig.decodeFromString("not json") }
    }

    @Test
    fun mediaCollectionDecodesAndEnforcesItsRules() {
        assertNull(MediaCollection.decodeFromString(null))
        val collection = MediaCollection.decodeFromString(mediaCollection)!!
        assertEquals("Clip", collection.meta.title)
        assertEquals(StreamKind.MAIN, collection.streams.single().kind)

        val noStreams = """{"streams":[],"meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}"""
        val empty = assertThrows(IllegalArgumentException::class.java) { MediaCollection.decodeFromString(noStreams) }
        assertEquals("Streams must not be empty", empty.message)
        assertThrows(LegacyFormatException::class.java) { MediaCollection.decodeFromString("""{"_mediaArray":[]}""") }
    }

    @Test
    fun pianoEventKeepsPrimitiveValuesBothWays() {
        val json = """{"type":"click","properties":{"n":3,"d":1.5,"s":"x","b":true,"l":[1,"y"],"o":{"k":false}}}"""
        val event = format.decodeFromString(PianoEvent.serializer(), json)

        // Integers must come back as Long and fractions as Double, and nested arrays and objects
        // as List and Map, so 3 would not match 3L here.
        assertEquals(mapOf("n" to 3L, "d" to 1.5, "s" to "x", "b" to true, "l" to listOf(1L, "y"), "o" to mapOf("k" to false)), event.properties)
        // Comparing parsed trees rather than strings ignores key order and whitespace.
        assertEquals(Json.parseToJsonElement(json), Json.parseToJsonElement(Json.encodeToString(PianoEvent.serializer(), event)))
    }
}
