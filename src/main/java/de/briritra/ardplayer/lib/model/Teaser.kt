/*
 * Describes one teaser record decoded with kotlinx.serialization, plus nested publisher and show
 * records. Every property is nullable and defaults to null, so JSON that lacks any key still
 * decodes.
 */
package de.briritra.ardplayer.lib.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName here repeats its property's own name, so the JSON keys are the same as for the
 * unannotated properties.
 */
@Serializable
data class Teaser (
        val availableTo: String? = null,
        val broadcastedOn: String? = null,
        @SerialName("duration")
        val duration: Int? = null,
        @SerialName("id")
        val id: String? = null,
        @SerialName("shortTitle")
        val shortTitle: String? = null,
        val longTitle: String? = null,
        @SerialName("mediumTitle")
        val mediumTitle: String? = null,
        val personalized: Boolean? = null,
        @SerialName("publicationService")
        val publicationService: Publisher? = null,
        @SerialName("show")
        val show: Show? = null,
        val subtitled: Boolean? = null,
        val type: String? = null
) {
    /**
     * Used both for the teaser's publicationService and inside Show as publisher.
     */
    @Serializable
    data class Publisher (
            val name: String? = null,
            val publisherType: String? = null,
            val partner: String? = null,
            val id: String? = null
    )

    /**
     * If the "show" key is absent, show stays null rather than holding an empty Show.
     */
    @Serializable
    data class Show (
            val id: String? = null,
            val coremediaId: String? = null,
            val title: String? = null,
            val publisher: Publisher? = null,
            val shortSynopsis: String? = null,
            val synopsis: String? = null,
            val longSynopsis: String? = null,
            val groupingType: String? = null,
            val homepage: String? = null
    )
}
