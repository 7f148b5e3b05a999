/*
 * Tests ArdPlayerEvent.mapEvent, which turns a page event's type string and optional payload into
 * an event. Known strings pick their ArdPlayerEvents value and keep the payload, whatever their
 * prefix or case. Unknown strings become EXTENSION_EVENT and keep the raw string in typeString.
 */
package de.briritra.ardplayer.lib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ArdPlayerEventTest {

    @Test
    fun typeStringsMapToTheirEventsAndUnknownOnesToTheExtensionEvent() {
        val error = ArdPlayerEvent.mapEvent("Player.EVENT_ERROR", """{"isCritical":true}""")
        assertEquals(ArdPlayerEvents.ERROR, error.type)
        assertEquals("""{"isCritical":true}""", error.payload)

        assertEquals(ArdPlayerEvents.PLAYER_UNLOAD, ArdPlayerEvent.mapEvent("player_unloading", null).type)
        assertEquals(ArdPlayerEvents.PLAYBACK_RATE_CHANGE, ArdPlayerEvent.mapEvent("Player.PLAYBACK_RATE_CHANGE", null).type)
        assertEquals(ArdPlayerEvents.STREAM_ERROR, ArdPlayerEvent.mapEvent("Stream_error", null).type)

        // An unknown type keeps its text, so listeners can still tell extension events apart; a
        // null payload stays null.
        val custom = ArdPlayerEvent.mapEvent("Addon.custom", null)
        assertEquals(ArdPlayerEvents.EXTENSION_EVENT, custom.type)
        assertEquals("Addon.custom", custom.typeString)
        assertNull(custom.payload)
    }
}
