/*
 * Preview provider yielding only the 7 multi-stream entries, each with its own times.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeMultiStreamEntry

internal class DisplayNodePreviewMultiStreamEntry : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeMultiStreamEntry }
}
