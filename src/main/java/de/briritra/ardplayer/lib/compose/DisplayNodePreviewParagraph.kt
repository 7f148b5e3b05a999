/*
 * Preview provider yielding only the single paragraph node from the shared sample sequence.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeParagraph

internal class DisplayNodePreviewParagraph : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeParagraph }
}
