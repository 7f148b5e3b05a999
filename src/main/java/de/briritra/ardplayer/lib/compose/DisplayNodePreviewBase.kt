/*
 * Supplies sample display nodes to Compose previews. One fixed sequence of nodes of many kinds
 * lives in the companion object. This base provider hands that sequence out unchanged, and each
 * subclass in this package keeps only the nodes of one type by filtering it with an is-check. The
 * nodes cover edge cases for their renderers: overlong and empty texts, enabled and disabled
 * states, pill and plain buttons, HTML in a chip, and stream entries whose start and end times lie
 * before or after the moment of creation. Every provider reads the same instances, so a node added
 * to the list shows up in the base preview and in the matching per-type preview with no other
 * change.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import de.briritra.ardplayer.lib.model.DisplayNodeBase
import de.briritra.ardplayer.lib.model.DisplayNodeButton
import de.briritra.ardplayer.lib.model.DisplayNodeByline
import de.briritra.ardplayer.lib.model.DisplayNodeChip
import de.briritra.ardplayer.lib.model.DisplayNodeHeading
import de.briritra.ardplayer.lib.model.DisplayNodeJumpmark
import de.briritra.ardplayer.lib.model.DisplayNodeMultiStreamEntry
import de.briritra.ardplayer.lib.model.DisplayNodeParagraph
import de.briritra.ardplayer.lib.model.DisplayNodeSelect
import de.briritra.ardplayer.lib.model.DisplayNodeSlider
import de.briritra.ardplayer.lib.model.DisplayNodeTeaser
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * The class is open so the per-type providers can subclass it and override values. Used
 * unfiltered, it yields all 36 nodes in declaration order: 7 multi-stream entries, one slider, 3
 * chips, 3 bylines, one heading, one paragraph, one jumpmark, 3 teasers, 15 buttons and one
 * select. PreviewParameterProvider derives its default count from values, so the count follows
 * whatever a subclass filters down to.
 */
internal open class DisplayNodePreviewBase : PreviewParameterProvider<DisplayNodeBase> {
    /**
     * The getter delegates to the companion, so no instance builds nodes of its own and every read
     * returns the same sequence object. The companion is named explicitly because an unqualified
     * values here would resolve to this very property and recurse.
     */
    override val values: Sequence<DisplayNodeBase>
        get() = Companion.values

    /**
     * Each time value comes from its own Clock.System.now() call and is stored as the ISO-8601
     * text of Instant.toString. For example, the first stream runs from one hour before creation
     * to one hour after it. The fourth starts 80 minutes after creation (plus 1 hour, then plus 20
     * minutes) and ends 2 hours after it. The fifth runs from 30 seconds to 2 minutes after
     * creation. Several constructors below take some arguments by position after named ones.
     * Kotlin binds each such argument to the parameter at that exact position, so these unnamed
     * arguments depend on the constructor's parameter order.
     */
    companion object {
        // Built once; the time-based entries are relative to class initialization.
        val values: Sequence<DisplayNodeBase> = sequenceOf(
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-main",
                content = "Aktuell laufender Stream",
                isSelected = true,
                image = "https://media.example/testclips/identicon.php?text=1705622400",
                startTime = Clock.System.now().minus(1, DateTimeUnit.HOUR).toString(),
                endTime = Clock.System.now().plus(1, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-k,mhfg",
                content = "Aktuell laufender Stream der einen so langen titel hat dass er definitiv abgeschnitten werden muss",
                isSelected = false,
                image = "https://media.example/testclips/identicon.php?text=145444400",
                startTime = Clock.System.now().minus(5, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().minus(2, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-hrthz",
                content = "Nicht der aktive Stream sondern ein alternativstream in der zukunft der einen so langen titel hat dass er definitiv abgeschnitten werden muss",
                isSelected = false,
                image = "https://media.example/testclips/identicon.php?text=14576432400",
                startTime = Clock.System.now().plus(5, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().minus(2, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-ghjkzt",
                content = "Stream in > 1h",
                isSelected = false,
                image = "https://media.example/testclips/identicon.php?text=14576432400",
                startTime = Clock.System.now().plus(1, DateTimeUnit.HOUR).plus(20, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().plus(2, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-ghiooghu",
                content = "kurz",
                isSelected = false,
                image = "https://media.example/testclips/identicon.php?text=9876543400",
                startTime = Clock.System.now().plus(30, DateTimeUnit.SECOND).toString(),
                endTime = Clock.System.now().plus(2, DateTimeUnit.MINUTE).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-j,h",
                content = "Ohne Ende",
                isSelected = false,
                image = "https://media.example/testclips/identicon.php?text=aaa",
                startTime = Clock.System.now().minus(1, DateTimeUnit.HOUR).toString(),
                endTime = "",
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-aaa",
                content = "Leeres Bild",
                isSelected = false,
                image = "",
                startTime = Clock.System.now().minus(30, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().plus(1, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeSlider(
                min = 0.0,
                max = 100.0,
                initial = 50.0,
                icon = "ardplayer-icon-volume-low",
                endIcon = "ardplayer-icon-volume-high",
                content = "Lautstärke",
                id = "sfdgpuzsafgpo"
            ),
            DisplayNodeChip(
                highlight = true,
                content = "Chip",
                null,
                ariaLabel = "HighlightChip",
                null,
                allowHtml = false
            ),
            DisplayNodeChip(
                highlight = false,
                content = "Nacho",
                null,
                ariaLabel = "RegularChip",
                null,
                allowHtml = false
            ),
            DisplayNodeChip(
                highlight = true,
                content = "<u><font bgcolor='red' color='yellow'>Cheese</font></u>",
                null,
                ariaLabel = "ChiliCheese Chip",
                null,
                allowHtml = true
            ),
            DisplayNodeByline(
                content = "Byline",
                null,
                null,
                null,
                false
            ),
            DisplayNodeByline(
                content = "23.10.2005",
                null,
                ariaLabel = "Veröffentlichungsdatum",
                null,
                false
            ),
            DisplayNodeByline(
                content = "Maximum Effort Productions & Avalon Studios",
                null,
                ariaLabel = "Lizenzgeber",
                null,
                false
            ),
            DisplayNodeHeading(
                level = 1,
                content = "Heading",
                null,
                null,
                null
            ),
            DisplayNodeParagraph(
                content = "Lorem Ipsum",
                null,
                null,
                null,
                false
            ),
            DisplayNodeJumpmark(
                content = "Tagesschau",
                subtitle = "Die Nachrichten",
                synopsis = "Zusammenfassung der Sendung",
                image = "https://epg-images.example/MjAyMS0wNS0wMQ==/608ca6ab0b51af0008d817b1.jpg",
                isEPG = true,
                isSelected = true,
                "",
                "",
                highlightIconUrl = "//icons.example/nownext/icons/20.svg",
                highlightIconA11yDescription = "Torchance",
                highlightTime = "12:00",
                id = "jumpmark-1"
            ),
            DisplayNodeTeaser(
                image = "https://media.example/testclips/img/thumbs/poster_256.jpg",
                duration = "5 Min",
                byline = listOf("Sender", "Tolle Sendereihe"),
                content = "Folge 5: Grünspan",
                id = ""
            ),
            DisplayNodeTeaser(
                image = "https://media.example/testclips/img/thumbs/poster_256.jpg",
                duration = "190 Min",
                byline = listOf("Tolle Sendereihe"),
                content = "Kleister",
                id = "",
                availability = "Noch 3 Tage",
            ),
            DisplayNodeTeaser(
                image = "https://media.example/testclips/img/thumbs/poster_256.jpg",
                duration = "190 Min",
                byline = emptyList(),
                content = "Gaaaaaanz langer Titel um mal zu schauen was bei Umbruch so passiert, la la la di da da",
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = true,
                icon = "ardplayer-icon-info",
                endIcon = null,
                buttonStyle = null,
                content = "",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = false,
                icon = "ardplayer-icon-speaker",
                endIcon = null,
                buttonStyle = "chromecastTarget",
                content = "Testlautsprecher",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = false,
                icon = "ardplayer-icon-tv",
                endIcon = "ardplayer-icon-checkmark",
                buttonStyle = "chromecastTarget",
                content = "Aktiver Fernseher",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = false,
                icon = "ardplayer-icon-settings",
                endIcon = "ardplayer-icon-arrowright",
                buttonStyle = null,
                content = "Einstellungen",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = true,
                icon = "ardplayer-icon-sleep",
                endIcon = "ardplayer-icon-arrowright",
                buttonStyle = null,
                content = "Primärschlaf",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = true,
                icon = "ardplayer-icon-info",
                endIcon = null,
                buttonStyle = null,
                content = "",
                null,
                null,
                null,
                disabled = true,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = true,
                icon = "ardplayer-icon-like",
                endIcon = null,
                buttonStyle = null,
                content = "Like",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = true,
                primary = true,
                icon = "ardplayer-icon-bookmark",
                endIcon = null,
                buttonStyle = null,
                content = "Bookmark Pill",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = true,
                primary = false,
                icon = "ardplayer-icon-history",
                endIcon = null,
                buttonStyle = null,
                content = "History",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = true,
                primary = false,
                icon = "ardplayer-icon-close",
                endIcon = null,
                buttonStyle = null,
                content = "Deaktiviert",
                null,
                null,
                null,
                disabled = true,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = true,
                icon = null,
                endIcon = null,
                buttonStyle = null,
                content = "Button Content",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = false,
                primary = false,
                icon = null,
                endIcon = null,
                buttonStyle = null,
                content = "Secondary Button Content",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = true,
                primary = true,
                icon = null,
                endIcon = null,
                buttonStyle = null,
                content = "Pill Content",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeButton(
                pill = true,
                primary = true,
                icon = null,
                endIcon = null,
                buttonStyle = null,
                content = "Disabled Pill",
                null,
                null,
                null,
                disabled = true,
                id = ""
            ),
            DisplayNodeButton(
                pill = true,
                primary = false,
                icon = null,
                endIcon = null,
                buttonStyle = null,
                content = "Secondary Pill Content",
                null,
                null,
                null,
                disabled = false,
                id = ""
            ),
            DisplayNodeSelect(
                values = listOf("A", "B", "C"),
                enabled = listOf(true, false, true),
                showDisabledOptions = true,
                selectedIndex = 0,
                content = "Buchstabe",
                id = "testid",
                null,
                null,
                null
            ),
        )
    }
}
