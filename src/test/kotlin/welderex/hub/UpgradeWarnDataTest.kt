/*
 * Checks that UpgradeWarnData picks its text from a JSON array by the default locale. It gives no
 * text when the array is too short, while still keeping the raw data.
 */
package welderex.hub

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeWarnDataTest {
    /**
     * The default is saved so the After method can restore the JVM default locale that the test
     * changes.
     */
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun textFollowsTheLanguageAndShortDataClearsIt() {
        val warn = UpgradeWarnData()
        warn.setData("""["请升级","Please upgrade","請升級"]""")
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        assertEquals("请升级", warn.localizedText)
        Locale.setDefault(Locale.TRADITIONAL_CHINESE)
        assertEquals("請升級", warn.localizedText)
        Locale.setDefault(Locale("zh", "HK"))
        // zh-HK matches neither Chinese locale, so it gets the second entry.
        assertEquals("Please upgrade", warn.localizedText)

        warn.setData("""["请升级","Please upgrade"]""")
        // A two-entry array gives null even in zh-HK, which picked index 1 before.
        assertNull(warn.localizedText)
        assertEquals("""["请升级","Please upgrade"]""", warn.data)
    }
}
