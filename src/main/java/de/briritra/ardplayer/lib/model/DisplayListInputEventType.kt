/*
 * Lists the kinds of display-list input; each constant is written and read by its SerialName
 * string, not by its Kotlin name.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DisplayListInputEventType {

    @SerialName("BSNative.DisplayList.click")
    CLICK,

    @SerialName("BSNative.DisplayList.impression")
    IMPRESSION,

    @SerialName("BSNative.DisplayList.timer")
    TIMER,

    @SerialName("BSNative.DisplayList.selectOption")
    SELECT_OPTION,

    /**
     * The serialized string ends in "valueChanged" though the constant is SLIDER_VALUE_CHANGE;
     * decoding matches that string.
     */
    @SerialName("BSNative.DisplayList.valueChanged")
    SLIDER_VALUE_CHANGE,
}
