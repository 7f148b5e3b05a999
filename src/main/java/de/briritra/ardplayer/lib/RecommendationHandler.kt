/*
 * Callback asked to show recommendations for a reason, optionally using a timer.
 */
package de.briritra.ardplayer.lib

public interface RecommendationHandler {
    public fun showRecommendations(reason: NativeRecommendationReason, useTimer: Boolean)
}
