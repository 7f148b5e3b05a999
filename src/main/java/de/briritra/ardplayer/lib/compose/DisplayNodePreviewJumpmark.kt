/*
 * Preview provider yielding only the single jumpmark node from the shared samples.
 */
package de.briritra.ardplayer.lib.compose

import de.briritra.ardplayer.lib.model.DisplayNodeJumpmark

internal class DisplayNodePreviewJumpmark : DisplayNodePreviewBase() {
    override val values = super.values.filter { it is DisplayNodeJumpmark }
}
