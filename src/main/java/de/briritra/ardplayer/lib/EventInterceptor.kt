package de.briritra.ardplayer.lib

/**
 * Interface to allow users of the library to capture specific custom events.
 */
interface EventInterceptor {
    /**
     * Execute handling of a received custom event.
     *
     * @param type Type of event.
     * @param payload Content of the event.
     * @return True if this event should be supressed from regular event handling.
     * False if it should be handled the same way as if no interceptor was present.
     */
    fun interceptEvent(type: String, payload: String): Boolean
}
