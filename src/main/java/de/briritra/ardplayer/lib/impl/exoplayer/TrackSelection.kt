/*
 * A track choice by language or id; it counts as configured once either one holds non-blank text.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

data class TrackSelection(val language: String = "",
						  val trackId: String? = null) {
	fun isConfigured() = language.isNotBlank() || !trackId.isNullOrBlank()
}
