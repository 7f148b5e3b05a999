/*
 * Feeds Compose previews with two sample display lists, each a language menu holding one select
 * group with an audio select and a subtitle select. The JSON strings are decoded one at a time as
 * the preview tooling walks the sequence, so a sample that fails to parse fails when the preview
 * runs, not when this provider is constructed.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.ui.tooling.preview.PreviewParameterProvider

import de.briritra.ardplayer.lib.model.DisplayList

/**
 * The two samples differ where rendering choices diverge. The compact one preselects indexes 2 and
 * 3, disables the seventh subtitle entry and hides disabled options. The pretty-printed one
 * preselects index 0, enables every entry and shows disabled options on the subtitle select. In
 * both, each enabled array holds one flag per entry of its values array: 13 for audio and 11 for
 * subtitles.
 */
class DisplayListPreview(
    override val values: Sequence<DisplayList> = sequenceOf(
        """{"type":"BSNative.setList","data":{"title":"Sprache","showBack":true,"children":[{"content":"","children":[{"type":"select","id":"ardplayer-select-272F62FE-7158-4C31-F3B0-DD7AC2E6178B","content":"Audiosprache","values":["Deutsch","Deutsch - Audiodeskription","Deutsch - DGS","Deutsch - DGS, Audiodeskription","English - BSL","français canadien - LSF","français","français - Audiodeskription","français - LSF","français - LSF, Audiodeskription","Niederdeutsch","Niederdeutsch - DGS","OV"],"enabled":[true,true,true,true,true,true,true,true,true,true,true,true,true],"selectedIndex":2,"showDisabledOptions":false},{"type":"select","id":"ardplayer-select-D1201069-A252-4270-CC33-BDC64083C0D7","content":"Untertitel","values":["Aus","Deutsch","English","español","italiano","magyar","Ostfriesisch","português europeu","русский","বাংলা","മലയാളം"],"enabled":[true,true,true,true,true,true,false,true,true,true,true],"selectedIndex":3,"showDisabledOptions":false}],"type":"selectGroup"}],"id":"displaylist-5944B9F1-7179-48A4-F5C1-1874231B3F43","focusRequest":null}}""",
        """{
    "type": "BSNative.setList",
    "data": {
        "title": "Sprache",
        "showBack": true,
        "children": [
            {
                "content": "",
                "children": [
                    {
                        "type": "select",
                        "id": "ardplayer-select-E81D2755-533E-4746-C88C-94AF46816810",
                        "content": "Audiosprache",
                        "values": [
                            "Deutsch",
                            "Deutsch - Audiodeskription",
                            "Deutsch - DGS",
                            "Deutsch - DGS, Audiodeskription",
                            "English - BSL",
                            "français canadien - LSF",
                            "français",
                            "français - Audiodeskription",
                            "français - LSF",
                            "français - LSF, Audiodeskription",
                            "Niederdeutsch",
                            "Niederdeutsch - DGS",
                            "OV"
                        ],
                        "enabled": [
                            true, true, true, true, true, true, true, true, true, true, true, true, true
                        ],
                        "selectedIndex": 0,
                        "showDisabledOptions": false
                    },
                    {
                        "type": "select",
                        "id": "ardplayer-select-7FD370DF-AF32-4CE8-91E1-877007051CD0",
                        "content": "Untertitel",
                        "values": [
                            "Aus",
                            "Deutsch",
                            "English",
                            "español",
                            "italiano",
                            "magyar",
                            "Ostfriesisch",
                            "português europeu",
                            "русский",
                            "বাংলা",
                            "മലയാളം"
                        ],
                        "enabled": [
                            true, true, true, true, true, true, true, true, true, true, true
                        ],
                        "selectedIndex": 0,
                        "showDisabledOptions": true
                    }
                ],
                "type": "selectGroup"
            }
        ],
        "id": "displaylist-D3A751BB-5117-4913-FCAB-78F55D212D71",
        "focusRequest": null
    }
}"""
    ).map {
        // A null result from the decoder becomes an exception, so a sample that no longer parses
        // stops the preview instead of silently vanishing from the sequence. To add a case, append
        // another JSON string of the same shape.
        DisplayList.decodeFromString(it, null) ?: throw Exception("invalid testdata")
    }
) : PreviewParameterProvider<DisplayList>
