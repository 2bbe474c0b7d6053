package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Draws a keyboard thumbnail in a 268×160 design space. dark true draws it dark, false draws it
 * light, and null draws the left half light and the right half dark with a badge on the seam.
 */
class KeyboardModeThumbnail(
    context: Context,
    private val dark: Boolean?,
    private val accent: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows width at 268:160. For example, a width of 268 gives 160 and a width of
        // 134 gives 80.
        setMeasuredDimension(width, (width * 160f / 268f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // All coordinates below are design units.
        canvas.scale(width / 268f, height / 160f)
        if (isSelected) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.5f
            paint.color = accent
            // The 1.5 inset keeps the 2.5 stroke, which extends 1.25 each side, inside the view.
            canvas.drawRoundRect(1.5f, 1.5f, 266.5f, 158.5f, 21f, 21f, paint)
        }

        paint.style = Paint.Style.FILL
        val clip = Path().apply {
            addRoundRect(RectF(8f, 8f, 260f, 152f), 15f, 15f, Path.Direction.CW)
        }
        // This save pairs with the first restore below, and the outer save undoes the scale.
        canvas.save()
        canvas.clipPath(clip)
        drawKeyboard(canvas, dark == true)
        if (dark == null) {
            canvas.save()
            // Redraws only the part right of x=134, half of 268, in dark over the light base.
            canvas.clipRect(134f, 8f, 260f, 152f)
            drawKeyboard(canvas, true)
            canvas.restore()
            paint.color = 0xFFC2C6CD.toInt()
            canvas.drawCircle(134f, 80f, 32f, paint)
            paint.color = 0xFFF8F8F9.toInt()
            canvas.drawArc(102f, 48f, 166f, 112f, -90f, 180f, true, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 6f
            paint.color = 0xFFF8F8F9.toInt()
            canvas.drawArc(109f, 55f, 159f, 105f, 90f, 180f, false, paint)
            paint.color = 0xFFC2C6CD.toInt()
            canvas.drawArc(109f, 55f, 159f, 105f, -90f, 180f, false, paint)
            paint.style = Paint.Style.FILL
            paint.color = 0xFFF8F8F9.toInt()
            canvas.drawCircle(134f, 80f, 12f, paint)
            paint.color = 0xFFC2C6CD.toInt()
            canvas.drawArc(122f, 68f, 146f, 92f, -90f, 180f, true, paint)
        }
        canvas.restore()
        canvas.restore()
    }

    private fun drawKeyboard(canvas: Canvas, isDark: Boolean) {
        paint.color = if (isDark) 0xFFC2C6CD.toInt() else 0xFFF4F4F4.toInt()
        canvas.drawRect(8f, 8f, 260f, 152f, paint)
        // Rows start 34 apart (17, 51, 85, 119) and keys are 26 tall, leaving 8 between rows. The
        // tenth key starts at 20+9×23.5=231.5 and ends at 251, inside the 260 edge.
        repeat(10) { drawKey(isDark, canvas, 20f + it * 23.5f, 17f, 19.5f) }
        repeat(9) { drawKey(isDark, canvas, 26f + it * 25f, 51f, 21f) }
        drawKey(isDark, canvas, 20f, 85f, 27f, true)
        repeat(7) { drawKey(isDark, canvas, 55f + it * 23f, 85f, 19f) }
        drawKey(isDark, canvas, 218f, 85f, 26f, true)
        drawKey(isDark, canvas, 20f, 119f, 44f, true)
        drawKey(isDark, canvas, 69f, 119f, 20f)
        drawKey(isDark, canvas, 94f, 119f, 106f)
        drawKey(isDark, canvas, 205f, 119f, 15f)
        drawKey(isDark, canvas, 225f, 119f, 19f, true)
    }

    private fun drawKey(isDark: Boolean, canvas: Canvas, x: Float, y: Float, w: Float, function: Boolean = false) {
        paint.color = when {
            isDark && function -> 0xFFC9CCD3.toInt()
            isDark -> 0xFFCED1D7.toInt()
            function -> 0xFFE8E9E9.toInt()
            else -> 0xFFF8F8F9.toInt()
        }
        canvas.drawRoundRect(x, y, x + w, y + 26f, 4f, 4f, paint)
    }
}
