package de.briritra.ardplayer.lib.model

interface DisplayNodeHolder {
    /**
     * Elements are nullable, so anything walking children must skip null entries.
     */
    val children: Array<DisplayNodeBase?>
}
