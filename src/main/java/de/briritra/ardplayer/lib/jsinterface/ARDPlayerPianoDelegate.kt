/*
 * Tracker delegate that takes each PianoEvent through track and is released through dispose.
 */
package de.briritra.ardplayer.lib.jsinterface

import de.briritra.ardplayer.lib.model.PianoEvent

interface ARDPlayerPianoDelegate: ARDPlayerTrackerDelegateBase {

    fun track(event: PianoEvent)

}
