/*
 * Checks that ColoredDrawable hands drawContent a paint coloured with baseColor, with the alpha
 * scaled by the drawable's alpha.
 */
package welderex.hub

import android.graphics.Canvas
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColoredDrawableTest {
    @Test
    fun drawsWithTheBaseColourWhoseAlphaIsScaledByTheDrawableAlpha() {
        val drawn = mutableListOf<Int>()
        val drawable = object : ColoredDrawable() {
            override fun drawContent(canvas: Canvas, paint: Paint) {
                drawn += paint.color
            }
        }
        drawable.baseColor = 0x80ff0000.toInt()
        drawable.draw(Canvas())
        drawable.alpha = 128
        drawable.draw(Canvas())
        drawable.alpha = 0
        drawable.draw(Canvas())
        // Base alpha 0x80 is 128. At drawable alpha 128, 128 × 128 / 255 ≈ 64 = 0x40. At alpha 0
        // the result is 0, and the RGB part stays unchanged.
        assertEquals(listOf(0x80ff0000.toInt(), 0x40ff0000, 0x00ff0000), drawn)
    }
}
