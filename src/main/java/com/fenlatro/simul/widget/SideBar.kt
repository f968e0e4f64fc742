/*
 * Draws 27 index entries evenly down the view's height and maps each touch's y to one of them. The
 * listener hears an entry only when it differs from lastIndex, so sliding within one cell fires
 * once. Releasing or cancelling resets lastIndex.
 */
package com.fenlatro.simul.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical index bar: "热" then A–Z. Touching or sliding over a letter reports it to the
 * listener.
 */
class SideBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface SideBarListener {
        fun onLetterSelected(letter: String?)
    }

    private val letters = arrayOf("热") + ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF666666")
        textAlign = Paint.Align.CENTER
        // Multiplying by scaledDensity makes 11 a size in sp, so it follows the system font scale.
        textSize = 11f * resources.displayMetrics.scaledDensity
    }
    private var listener: SideBarListener? = null
    private var lastIndex = -1

    fun setOnLetterSelectedListener(listener: SideBarListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (height == 0) return
        val cell = height.toFloat() / letters.size
        for (i in letters.indices) {
            // Ascent is negative, so subtracting half of descent plus ascent places the glyph's
            // middle on the cell's middle.
            val y = cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(letters[i], width / 2f, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // For example, with height 540 and 27 entries, y = 45 gives 45 / 540 * 27 = 2.25,
                // which is index 2 and letter B. A y past the bottom gives 27 or more and is
                // dropped by the range check.
                val index = if (height == 0) -1 else (event.y / height * letters.size).toInt()
                if (index in letters.indices && index != lastIndex) {
                    lastIndex = index
                    listener?.onLetterSelected(letters[index])
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastIndex = -1
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()
}
