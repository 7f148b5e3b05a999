package de.briritra.ardplayer.lib

/**
 * Contains data related to analytics data. One instance belongs to each player and is shared with
 * the view models that wrap it.
 */
class PlaybackAnalyticsManager
