/*
 * Checks the display list model: DisplayList.decodeFromString maps each node's "type" name to a
 * node class, containers decode their children the same way, and malformed input surfaces as
 * IllegalArgumentException. It also pins the exact wire JSON of DisplayListInputEvent under the
 * shared format. Finally it checks that applyUpdate replaces a nested node by id, but only when
 * the update names the list's own id.
 */
package de.briritra.ardplayer.lib.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class DisplayListRulesTest {

    /**
     * Wraps the children in a BSNative.setList message for list l1, the id the update test
     * addresses.
     */
    private fun decode(children: String) = DisplayList.decodeFromString(
        """{"type":"BSNative.setList","data":{"id":"l1","title":"T","showBack":false,"children":[$children]}}""", null
    )

    @Test
    fun decodesEachNodeTypeByItsTypeName() {
        // The button carries an unknown field, which decoding ignores, and the selectGroup object
        // puts "type" last, so the type is found whatever the key order.
        val list = decode("""
            {"type":"h","level":2,"content":"Head"},
            {"type":"paragraph","content":"<b>P</b>","allowHtml":true},
            {"type":"byline","content":"By","allowHtml":false},
            {"type":"chip","highlight":true,"content":"Chip","allowHtml":false},
            {"type":"button","pill":true,"primary":false,"content":"Go","disabled":false,"id":"b1","unknown":1},
            {"type":"checkbox","checked":true,"content":"Check","disabled":false,"id":"c1"},
            {"type":"input-text","placeholder":"x","readonly":false,"small":true,"content":"In","disabled":false,"id":"i1"},
            {"type":"slider","min":0,"max":10,"initial":5,"content":"Vol","id":"sl1"},
            {"type":"teaser","image":"t.jpg","content":"Teaser","id":"t1","timer":3},
            {"type":"jumpmark","content":"Jump","id":"j1"},
            {"type":"multiStreamEntry","id":"m1","content":"Multi","isSelected":true,"image":"","startTime":"2024-01-01T00:00:00Z","endTime":""},
            {"type":"hContainer","centered":true,"content":"","children":[{"type":"chip","highlight":false,"content":"Inner","allowHtml":false}]},
            {"type":"scrollingHContainer","content":"","children":[]},
            {"type":"vContainer","content":"","children":[]},
            {"type":"updatingVContainer","id":"u1","content":"","children":[]},
            {"children":[{"type":"select","values":["a","b"],"enabled":[true,false],"showDisabledOptions":false,"selectedIndex":1,"content":"Sel","id":"s1"}],"content":"","type":"selectGroup"}
        """)!!

        // Classes must come out in input order, one per node.
        assertEquals(
            listOf(
                DisplayNodeHeading::class, DisplayNodeParagraph::class, DisplayNodeByline::class, DisplayNodeChip::class,
                DisplayNodeButton::class, DisplayNodeCheckbox::class, DisplayNodeTextInput::class, DisplayNodeSlider::class,
                DisplayNodeTeaser::class, DisplayNodeJumpmark::class, DisplayNodeMultiStreamEntry::class,
                DisplayNodeHContainer::class, DisplayNodeScrollingHContainer::class, DisplayNodeVContainer::class,
                DisplayNodeUpdatingVContainer::class, DisplayNodeSelectGroup::class
            ),
            list.children.map { it::class }
        )
        assertEquals(2, (list.children[0] as DisplayNodeHeading).level)
        assertEquals(true, (list.children[4] as DisplayNodeButton).pill)
        assertEquals(10.0, (list.children[7] as DisplayNodeSlider).max, 0.0)
        assertEquals(3, (list.children[8] as DisplayNodeTeaser).timer)
        // The nested chip inside the hContainer is decoded with its own content.
        assertEquals("Inner", (list.children[11] as DisplayNodeHContainer).children.single().content)
        val select = (list.children[15] as DisplayNodeSelectGroup).children.single() as DisplayNodeSelect
        assertEquals(listOf("a", "b") to 1, select.values to select.selectedIndex)
    }

    @Test
    fun badListsFailAsIllegalArgument() {
        // A null string gives null rather than an error.
        assertNull(DisplayList.decodeFromString(null, null))
        assertThrows(IllegalArgumentException::class.java) { decode("""{"type":"nosuchnode","content":""}""") }
        // A button without its id is rejected like an unknown type or truncated JSON.
        assertThrows(IllegalArgumentException::class.java) { decode("""{"type":"button","pill":false,"primary":false,"content":"no id","disabled":false}""") }
        assertThrows(IllegalArgumentException::class.java) { DisplayNodeUpdate.decodeFromString("{") }
    }

    @Test
    fun inputEventsEncodeTheirWireNames() {
        // A click carries no data; selectOption adds data; a slider change adds data and isActive.
        // Key order and the BSNative.DisplayList type names are compared exactly.
        assertEquals(
            """{"forId":"b1","type":"BSNative.DisplayList.click"}""",
            format.encodeToString(DisplayListInputEvent.serializer(), DisplayListInputEvent("b1", DisplayListInputEventType.CLICK))
        )
        assertEquals(
            """{"forId":"s1","type":"BSNative.DisplayList.selectOption","data":"1"}""",
            format.encodeToString(DisplayListInputEvent.serializer(), DisplayListInputEvent("s1", DisplayListInputEventType.SELECT_OPTION, "1"))
        )
        assertEquals(
            """{"forId":"sl1","type":"BSNative.DisplayList.valueChanged","data":"7.5","isActive":false}""",
            format.encodeToString(DisplayListInputEvent.serializer(), DisplayListInputEvent("sl1", DisplayListInputEventType.SLIDER_VALUE_CHANGE, "7.5", false))
        )
    }

    @Test
    fun updatesReplaceANestedNodeOnlyInTheirOwnList() {
        // The button sits inside a vContainer, so the update has to find it among nested children.
        val list = decode("""{"type":"vContainer","content":"","children":[{"type":"button","pill":false,"primary":false,"content":"Play","disabled":false,"id":"b1"}]}""")!!
        val update = DisplayNodeUpdate.decodeFromString(
            """{"listId":"l1","update":{"type":"button","pill":false,"primary":false,"content":"Stop","disabled":false,"id":"b1"}}"""
        )!!

        val updated = list.applyUpdate(update)

        assertEquals("Stop", ((updated.children.single() as DisplayNodeVContainer).children.single() as DisplayNodeButton).content)
        // An update addressed to another list returns the very same list instance, unchanged.
        assertSame(list, list.applyUpdate(update.copy(listId = "other")))
    }
}
