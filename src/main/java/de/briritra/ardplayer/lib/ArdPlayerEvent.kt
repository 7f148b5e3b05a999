package de.briritra.ardplayer.lib

/**
 * An event that the web player emits through controller.emitEvent(type, payload).
 *
 * @property type the known event for [typeString], or [ArdPlayerEvents.EXTENSION_EVENT] for any other name
 * @property typeString the event name as the player sent it
 * @property payload the event's JSON, or null when the event carries only its type
 */
class ArdPlayerEvent(
    val type: ArdPlayerEvents,
    val typeString: String,
    val payload: String?,
) {
    companion object {
        /**
         * Maps the player's type string to its [ArdPlayerEvents] entry; names without an entry keep
         * their type string and become [ArdPlayerEvents.EXTENSION_EVENT].
         */
        fun mapEvent(typeString: String, payload: String?): ArdPlayerEvent =
            ArdPlayerEvent(
                ArdPlayerEvents.entries.firstOrNull { it.typeString == typeString } ?: ArdPlayerEvents.EXTENSION_EVENT,
                typeString,
                payload
            )
    }
}
