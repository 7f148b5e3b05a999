package de.briritra.ardplayer.lib.compose

import android.graphics.Color
import de.briritra.ardplayer.lib.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArdPlayerColorsTest {
    @Test
    fun themeAttributesShipUnderTheirCommittedIdsAndAreReadThroughTheStyleable() {
        val context = RuntimeEnvironment.getApplication()
        val names = R.attr::class.java.fields.filter { it.name.startsWith("ardPlayer") }
        assertEquals(R.styleable.ArdPlayerTheme.size, names.size)
        names.forEach { assertEquals(it.name, context.resources.getResourceEntryName(it.getInt(null))) }

        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ardPlayerColorPrimary, "#FF123456").build()
        val values = context.obtainStyledAttributes(attrs, R.styleable.ArdPlayerTheme)
        assertEquals(Color.parseColor("#FF123456"), values.getColor(R.styleable.ArdPlayerTheme_ardPlayerColorPrimary, Color.RED))
        assertEquals(Color.RED, values.getColor(R.styleable.ArdPlayerTheme_ardPlayerColorSecondary, Color.RED))
        values.recycle()
    }
}
