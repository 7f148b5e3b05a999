/*
 * Models the events sent to an external ARD player as a sealed hierarchy. Each case fixes its
 * `type` name through the superclass constructor and turns itself into a string with the shared
 * `format` from the model package.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.Teaser
import de.briritra.ardplayer.lib.model.format
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
sealed class ExternalArdPlayerEvent(
    val type: String,
) {
    /**
     * Each subclass encodes `this` under its own concrete type, so that subclass's serializer is
     * used and writes `type` along with the subclass's own fields.
     */
    abstract fun encode(): String

    @Serializable
    class ShowSubtitles : ExternalArdPlayerEvent(type = "AddonUntertitel.showSubtitles") {
        override fun encode(): String {
            return format.encodeToString(this)
        }
    }

    @Serializable
    class HideSubtitles : ExternalArdPlayerEvent(type = "AddonUntertitel.hideSubtitles") {
        override fun encode(): String {
            return format.encodeToString(this)
        }
    }

    @Serializable
    class ToggleSubtitles : ExternalArdPlayerEvent(type = "AddonUntertitel.toggleSubtitles") {
        override fun encode(): String {
            return format.encodeToString(this)
        }
    }

    /**
     * The only event that carries data: the teaser's index, its id, the Teaser itself and a timer
     * flag, all written out beside `type`.
     */
    @Serializable
    class TeaserSelect(
        val index: Int,
        val id: String,
        val payload: Teaser,
        val timer: Boolean,
    ) : ExternalArdPlayerEvent(type = "AddonRecommendations.EVENT_TEASER_SELECT") {
        override fun encode(): String {
            return format.encodeToString(this)
        }
    }
}
