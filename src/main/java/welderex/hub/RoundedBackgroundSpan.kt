/*
 * Draws a span's text over a rounded rectangle in its own colours, with horizontal padding on both
 * sides. getSize reserves the text width plus that padding. draw fills the same width and grows
 * the box vertically by the gap between the font's line height and the span's top-to-bottom
 * height.
 */
package welderex.hub

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import com.welderex.log.api.WelderexLogApi
import kotlin.math.abs

class RoundedBackgroundSpan(
    private val backgroundColor: Int,
    private val textColor: Int,
    private val horizontalPadding: Float,
) : ReplacementSpan() {
    private val tag by lazy { this::class.java.simpleName }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        text ?: return

        val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
        // For example, ascent -20 and descent 5 give 25; with bottom-top 20 the padding is 2.5 and
        // the box reaches 5 beyond top and bottom. A taller span gives a negative value that
        // shrinks the box.
        val fontSizeDiff = abs(lineHeight) - abs(bottom - top)
        // フォントの行の高さとスパンの高さの差の半分
        val verticalPadding = fontSizeDiff / 2

        WelderexLogApi.debug(
            tag,
            "lineHeight=$lineHeight " +
                "top=$top bottom=$bottom " +
                "offset=$verticalPadding",
        )

        // The caller's paint is mutated, so its colour is saved here and put back after drawing.
        val textPaintColor = paint.color
        paint.color = backgroundColor

        val rect =
            RectF(
                x,
                top - (verticalPadding * 2),
                paint.measureText(text, start, end).toInt() +
                    horizontalPadding * 2 + x,
                bottom + (verticalPadding * 2),
            )
        canvas.drawRoundRect(
            rect,
            horizontalPadding + verticalPadding,
            horizontalPadding + verticalPadding,
            paint,
        )

        paint.color = textColor

        canvas.drawText(
            text,
            start,
            end,
            x + horizontalPadding,
            y + (verticalPadding / 2),
            paint,
        )

        paint.color = textPaintColor
    }

    /**
     * fontMetrics is left untouched, so the span does not change the line height.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?,
    ): Int =
        (
            paint.measureText(text, start, end) + (horizontalPadding * 2)
        ).toInt()
}
