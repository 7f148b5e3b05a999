package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory

/**
 * A public interface of the player providing access to the playback analytics manager and tracking delegate factories.
 */
interface ArdPlayerTrackingInterface {

    /**
     * Contains data related to analytics data.
     */
    val playbackAnalyticsManager: PlaybackAnalyticsManager

    /**
     * The instance of [ARDPlayerTrackerDelegateFactory] used for creating the AGF delegate.
     */
    var trackerFactoryAGF: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>?

    /**
     * The instance of [ARDPlayerTrackerDelegateFactory] used for creating the ATI delegate.
     */
    var trackerFactoryATI: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>?

    /**
     * The instance of [ARDPlayerTrackerDelegateFactory] used for creating the Piano delegate.
     */
    var trackerFactoryPiano: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>?
}
