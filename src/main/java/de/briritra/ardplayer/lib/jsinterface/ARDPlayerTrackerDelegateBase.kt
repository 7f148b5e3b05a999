/*
 * Shared base of the tracker delegates, which all must release themselves through dispose.
 */
package de.briritra.ardplayer.lib.jsinterface

interface ARDPlayerTrackerDelegateBase {

    fun dispose()

}
