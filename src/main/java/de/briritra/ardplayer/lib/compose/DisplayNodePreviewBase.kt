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
 * Supplies sample display nodes to Compose previews, in sequence order, with one preview render
 * per element. The class is open so that each DisplayNodePreview* subclass can narrow the shared
 * list to a single node type. A node added to the companion list therefore shows up both here and
 * in the matching subclass. A new node type gets no filtered provider until a subclass exists for
 * it.
 */
internal open class DisplayNodePreviewBase : PreviewParameterProvider<DisplayNodeBase> {
    /**
     * Every instance returns the same companion sequence, so providers never rebuild nodes or
     * re-read the clock. Subclasses reach this getter through super.values. The sequence comes
     * from sequenceOf and can be iterated more than once, so the lazy filters in subclasses work
     * on every preview pass.
     */
    override val values: Sequence<DisplayNodeBase>
        get() = Companion.values

    companion object {
        // Built once; the time-based entries are relative to class initialization.
        val values: Sequence<DisplayNodeBase> = sequenceOf(
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-main",
                title = "Aktuell laufender Stream",
                isActive = true,
                previewImageUrl = "https://media.example/testclips/identicon.php?text=1705622400",
                startTime = Clock.System.now().minus(1, DateTimeUnit.HOUR).toString(),
                endTime = Clock.System.now().plus(1, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-k,mhfg",
                title = "Aktuell laufender Stream der einen so langen titel hat dass er definitiv abgeschnitten werden muss",
                isActive = false,
                previewImageUrl = "https://media.example/testclips/identicon.php?text=145444400",
                startTime = Clock.System.now().minus(5, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().minus(2, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-hrthz",
                title = "Nicht der aktive Stream sondern ein alternativstream in der zukunft der einen so langen titel hat dass er definitiv abgeschnitten werden muss",
                isActive = false,
                previewImageUrl = "https://media.example/testclips/identicon.php?text=14576432400",
                startTime = Clock.System.now().plus(5, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().minus(2, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-ghjkzt",
                title = "Stream in > 1h",
                isActive = false,
                previewImageUrl = "https://media.example/testclips/identicon.php?text=14576432400",
                startTime = Clock.System.now().plus(1, DateTimeUnit.HOUR).plus(20, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().plus(2, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-ghiooghu",
                title = "kurz",
                isActive = false,
                previewImageUrl = "https://media.example/testclips/identicon.php?text=9876543400",
                startTime = Clock.System.now().plus(30, DateTimeUnit.SECOND).toString(),
                endTime = Clock.System.now().plus(2, DateTimeUnit.MINUTE).toString(),
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-j,h",
                title = "Ohne Ende",
                isActive = false,
                previewImageUrl = "https://media.example/testclips/identicon.php?text=aaa",
                startTime = Clock.System.now().minus(1, DateTimeUnit.HOUR).toString(),
                endTime = "",
            ),
            DisplayNodeMultiStreamEntry(
                id = "ms-entry-aaa",
                title = "Leeres Bild",
                isActive = false,
                previewImageUrl = "",
                startTime = Clock.System.now().minus(30, DateTimeUnit.MINUTE).toString(),
                endTime = Clock.System.now().plus(1, DateTimeUnit.HOUR).toString(),
            ),
            DisplayNodeSlider(
                sliderMinValue = 0.0,
                sliderMaxValue = 100.0,
                value = 50.0,
                leftIconText = "ardplayer-icon-volume-low",
                rightIconText = "ardplayer-icon-volume-high",
                title = "Lautstärke",
                testId = "sfdgpuzsafgpo"
            ),
            DisplayNodeChip(
                highlight = true,
                titleText = "Chip",
                null,
                categoryCode = "HighlightChip",
                null,
                containsMarkup = false
            ),
            DisplayNodeChip(
                highlight = false,
                titleText = "Nacho",
                null,
                categoryCode = "RegularChip",
                null,
                containsMarkup = false
            ),
            DisplayNodeChip(
                highlight = true,
                titleText = "<u><font bgcolor='red' color='yellow'>Cheese</font></u>",
                null,
                categoryCode = "ChiliCheese Chip",
                null,
                containsMarkup = true
            ),
            DisplayNodeByline(
                text = "Byline",
                null,
                null,
                null,
                false
            ),
            DisplayNodeByline(
                text = "23.10.2005",
                null,
                semanticsContentDescription = "Veröffentlichungsdatum",
                null,
                false
            ),
            DisplayNodeByline(
                text = "Maximum Effort Productions & Avalon Studios",
                null,
                semanticsContentDescription = "Lizenzgeber",
                null,
                false
            ),
            DisplayNodeHeading(
                headingLevel = 1,
                headingTxt = "Heading",
                null,
                null,
                null
            ),
            DisplayNodeParagraph(
                text = "Lorem Ipsum",
                null,
                null,
                null,
                false
            ),
            DisplayNodeJumpmark(
                scheduleTitle = "Tagesschau",
                scheduleSubtitle = "Die Nachrichten",
                scheduleDescription = "Zusammenfassung der Sendung",
                scheduleImageUrl = "https://epg-images.example/MjAyMS0wNS0wMQ==/608ca6ab0b51af0008d817b1.jpg",
                isScheduleType = true,
                isActive = true,
                "",
                "",
                contentImageUrl = "//icons.example/nownext/icons/20.svg",
                contentSubtitle = "Torchance",
                contentDurationText = "12:00",
                id = "jumpmark-1"
            ),
            DisplayNodeTeaser(
                backgroundImage = "https://media.example/testclips/img/thumbs/poster_256.jpg",
                duration = "5 Min",
                categories = listOf("Sender", "Tolle Sendereihe"),
                title = "Folge 5: Grünspan",
                airdate = ""
            ),
            DisplayNodeTeaser(
                backgroundImage = "https://media.example/testclips/img/thumbs/poster_256.jpg",
                duration = "190 Min",
                categories = listOf("Tolle Sendereihe"),
                title = "Kleister",
                airdate = "",
                expiration = "Noch 3 Tage",
            ),
            DisplayNodeTeaser(
                backgroundImage = "https://media.example/testclips/img/thumbs/poster_256.jpg",
                duration = "190 Min",
                categories = emptyList(),
                title = "Gaaaaaanz langer Titel um mal zu schauen was bei Umbruch so passiert, la la la di da da",
                airdate = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = true,
                iconText = "ardplayer-icon-info",
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = false,
                iconText = "ardplayer-icon-speaker",
                iconChecked = null,
                semanticsId = "chromecastTarget",
                semanticsContentDescription = "Testlautsprecher",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = false,
                iconText = "ardplayer-icon-tv",
                iconChecked = "ardplayer-icon-checkmark",
                semanticsId = "chromecastTarget",
                semanticsContentDescription = "Aktiver Fernseher",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = false,
                iconText = "ardplayer-icon-settings",
                iconChecked = "ardplayer-icon-arrowright",
                semanticsId = null,
                semanticsContentDescription = "Einstellungen",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = true,
                iconText = "ardplayer-icon-sleep",
                iconChecked = "ardplayer-icon-arrowright",
                semanticsId = null,
                semanticsContentDescription = "Primärschlaf",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = true,
                iconText = "ardplayer-icon-info",
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "",
                null,
                null,
                null,
                isDisabled = true,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = true,
                iconText = "ardplayer-icon-like",
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Like",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = true,
                isIconButton = true,
                iconText = "ardplayer-icon-bookmark",
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Bookmark Pill",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = true,
                isIconButton = false,
                iconText = "ardplayer-icon-history",
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "History",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = true,
                isIconButton = false,
                iconText = "ardplayer-icon-close",
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Deaktiviert",
                null,
                null,
                null,
                isDisabled = true,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = true,
                iconText = null,
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Button Content",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = false,
                isIconButton = false,
                iconText = null,
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Secondary Button Content",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = true,
                isIconButton = true,
                iconText = null,
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Pill Content",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeButton(
                primary = true,
                isIconButton = true,
                iconText = null,
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Disabled Pill",
                null,
                null,
                null,
                isDisabled = true,
                testId = ""
            ),
            DisplayNodeButton(
                primary = true,
                isIconButton = false,
                iconText = null,
                iconChecked = null,
                semanticsId = null,
                semanticsContentDescription = "Secondary Pill Content",
                null,
                null,
                null,
                isDisabled = false,
                testId = ""
            ),
            DisplayNodeSelect(
                valueList = listOf("A", "B", "C"),
                disabledStateList = listOf(true, false, true),
                hasOffset = true,
                offsetInPx = 0,
                semanticsContentDescription = "Buchstabe",
                semanticsId = "testid",
                null,
                null,
                null
            ),
        )
    }
}
