/*
 * Replaces a text range with a pill: the text drawn on a rounded background as wide as the text
 * plus padding on both sides.
 */
package app.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

/**
 * Draws its text as a tag: on a rounded background of bgColor, in textColor, with radius corners.
 */
class TagSpan(private val bgColor: Int, private val textColor: Int, private val radius: Int) : ReplacementSpan() {

    private fun padding(paint: Paint) = paint.textSize / 3

    /**
     * Padding is a third of the text size per side, so text size 30 and a measured width of 60
     * give 10 + 60 + 10 = 80.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (paint.measureText(text, start, end) + 2 * padding(paint)).toInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // The caller's paint colour is saved here and put back at the end, so the paint leaves
        // this span unchanged.
        val color = paint.color
        paint.color = bgColor
        val width = paint.measureText(text, start, end) + 2 * padding(paint)
        canvas.drawRoundRect(RectF(x, y + paint.ascent(), x + width, y + paint.descent()), radius.toFloat(), radius.toFloat(), paint)
        paint.color = textColor
        canvas.drawText(text!!, start, end, x + padding(paint), y.toFloat(), paint)
        paint.color = color
    }
}
