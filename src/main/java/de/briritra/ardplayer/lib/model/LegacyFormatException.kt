package de.briritra.ardplayer.lib.model

/**
 * Convenience exception that can be thrown if a class tries to deserialize
 * a JSON in a legacy format.
 */
class LegacyFormatException(msg:String="Tried to deserialize legacy format") : IllegalArgumentException(msg)
