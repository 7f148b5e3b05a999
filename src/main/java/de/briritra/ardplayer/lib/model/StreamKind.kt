/*
 * Lists the stream variants, and each constant is serialized under its lowercase hyphenated
 * @SerialName instead of its Kotlin name.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StreamKind {
    @SerialName("main")
    MAIN,

    @SerialName("sign-language")
    SIGN_LANGUAGE,

    @SerialName("subtitle-burn-in")
    CC_BURN_IN
}
