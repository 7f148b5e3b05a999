/*
 * Checks under Robolectric that the theme attributes named "ardPlayer…" line up one to one with
 * the ArdPlayerTheme styleable and resolve back to their own names. It also checks that a styled
 * attribute set yields the colour it sets and the caller's default for colours it leaves out. A
 * second test checks that the Compose colour accessors read whichever colour table the composition
 * local provides.
 */
package de.briritra.ardplayer.lib.compose

import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import de.briritra.ardplayer.lib.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ArdPlayerColorsTest {
    @Test
    fun themeAttributesShipUnderTheirCommittedIdsAndAreReadThroughTheStyleable() {
        val context = RuntimeEnvironment.getApplication()
        // Reflection over the generated R.attr class picks up every attribute with the prefix, so
        // an attribute added to the class but left out of the styleable makes the counts differ.
        val names = R.attr::class.java.fields.filter { it.name.startsWith("ardPlayer") }
        assertEquals(R.styleable.ArdPlayerTheme.size, names.size)
        // getInt(null) reads each static id; the entry name the resources report for that id must
        // equal the field name.
        names.forEach { assertEquals(it.name, context.resources.getResourceEntryName(it.getInt(null))) }

        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ardPlayerColorPrimary, "#FF123456").build()
        val values = context.obtainStyledAttributes(attrs, R.styleable.ArdPlayerTheme)
        assertEquals(Color.parseColor("#FF123456"), values.getColor(R.styleable.ArdPlayerTheme_ardPlayerColorPrimary, Color.RED))
        // Only the primary colour is in the attribute set, so the secondary falls back to the
        // Color.RED default.
        assertEquals(Color.RED, values.getColor(R.styleable.ArdPlayerTheme_ardPlayerColorSecondary, Color.RED))
        values.recycle()
    }

    @Test
    fun colorAccessorsReadTheTableTheCompositionProvides() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val table = ArdPlayerColors.forContext(activity)
        // Every entry is set to MAGENTA in the table's private map, so a MAGENTA result can only
        // have come from this provided table.
        ReflectionHelpers.setField(table, "colors", ArdPlayerColors.entries.associateWith { Color.MAGENTA })
        var primary: androidx.compose.ui.graphics.Color? = null
        activity.setContent {
            CompositionLocalProvider(ArdPlayerColors.ArdPlayerColorLUT.localColorLUT provides table) { primary = ArdPlayerColors.colorPrimary }
        }
        // Running the main looper lets the composition run and fill in primary.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(androidx.compose.ui.graphics.Color(Color.MAGENTA), primary)
    }
}
