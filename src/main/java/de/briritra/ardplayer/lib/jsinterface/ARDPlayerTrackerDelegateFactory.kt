package de.briritra.ardplayer.lib.jsinterface

/**
 * Player Tracking requires an additional delegate interface.
 * @see ARDPlayerATIDelegate
 * @see ARDPlayerPianoDelegate
 * @see ARDPlayerAGFDelegate
 */
fun interface ARDPlayerTrackerDelegateFactory<T: ARDPlayerTrackerDelegateBase> {

    /**
     * Delegate Provider.
     */
    fun getTracker(): T

}
