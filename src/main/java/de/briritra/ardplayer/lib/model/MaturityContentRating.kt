package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * A Content-Rating-Section, directly from the receiving Json.
 */
@Serializable
data class MaturityContentRating(
    val kind: ContentRatingType,
    val age: Int,
    val isBlocked: Boolean
)
