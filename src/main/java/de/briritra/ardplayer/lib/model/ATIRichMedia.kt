package de.briritra.ardplayer.lib.model

import kotlinx.serialization.Serializable

/**
 * A definition on how to interpret the ATIRichMedia information for a media element.
 *
 * [mediaType]: Kategorie, in die der Inhalt eingeordnet werden kann
 * [playerId]: ID für Outstream Player
 * [mediaLevel2]: Anbieter des Inhaltes/Sender
 * [mediaLabel]: Titel des Inhaltes
 * [mediaTheme1]: Thema des Inhaltes/ Rubrik
 * [mediaTheme2]: Information über Themen, Prominenz, Sport und ähnliches
 * [mediaTheme3]: Mapping zu vorher festzulegenden Context-Values
 * [duration]: Minuten und Sekunden sind zwei Dezimalstellen, die durch einen Doppelpunkt getrennt
 * sind. mm:ss.
 * [broadcastMode]: Gibt an, um welches Ausspielungsformat es sich handelt. Hierbei wird diese
 * Auszeichnung auf die Werte „ONDEMAND” oder „LIVESTREAM” eingeschränkt.
 * [webdomain]: Wenn ein Player in einem Outstream-Szenario ausgespielt wird, wird der Codeoption
 * webDomain übergeben, um zu überprüfen, ob die Domain, auf der das Video ausgespielt wird, der
 * auszuspielenden Domain entspricht.
 * [refreshDuration]: Die Auszeichnung mit refreshDuration ist notwendig, um Loop-Effekte bei
 * Nachladen von neuen Contents durch Header-Bidding-Integration oder Ad-Sequencing zu vermeiden.
 * Durch diesen an das Werbeformat zu hinterlegenden Wert wird eine Unterbrechung der Auslieferung
 * veranlasst, bis der Zeitwert erreicht ist. Im Anschluss kann ein neuer Ad-Call erfolgen
 * und ggf. neuer Content durch Header-Bidding geladen werden.
 */
@Serializable
public data class ATIRichMedia(
    val mediaType: String = "",
    val playerId: String? = null,
    val mediaLevel2: String = "",
    val mediaLabel: String = "",
    val mediaTheme1:String? = null,
    val mediaTheme2:String? = null,
    val mediaTheme3:String? = null,
    val duration: String = "",
    val broadcastMode: String = "",
    val webdomain: String? = null,
    val refreshDuration: Map<Int, Int> = emptyMap()
)
