/*
 * Base for serializable display nodes whose trimmed content becomes an AnnotatedString, either
 * parsed as HTML or kept as plain text.
 */
package de.briritra.ardplayer.lib.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import de.briritra.ardplayer.lib.compose.parseHTML
import kotlinx.serialization.Serializable

@Serializable
sealed class DisplayNodeGeneric : DisplayNodeBase() {
    abstract val allowHtml: Boolean?

    @Composable
    fun parseContent(mapTag: (tag: String) -> String = { it }) = remember {
        // Runs once, because remember has no keys, so later content or mapTag changes are not
        // picked up; only an explicit true parses HTML, while null and false give plain text.
        if (allowHtml == true) {
            content.trim().parseHTML(mapTag)
        } else {
            AnnotatedString(mapTag(content.trim()))
        }
    }
}
