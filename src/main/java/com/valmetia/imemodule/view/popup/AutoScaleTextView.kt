package com.valmetia.imemodule.view.popup

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView

/**
 * 自动缩放文字的 TextView：文字宽度超出可用宽度时按比例缩小后绘制，不换行。
 */
class AutoScaleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {
    enum class Mode {
        /** Shrinks the text size with the available width. */
        Proportional,
        /** Draws the text as it is. */
        None,
    }

    private var scaleMode = Mode.None

    fun setScaleMode(mode: Mode) {
        scaleMode = mode
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val available = width - paddingLeft - paddingRight
        val textWidth = paint.measureText(text.toString())
        if (scaleMode == Mode.Proportional && available > 0 && textWidth > available) {
            val scale = available / textWidth
            canvas.save()
            canvas.scale(scale, scale, width / 2f, height / 2f)
            super.onDraw(canvas)
            canvas.restore()
        } else {
            super.onDraw(canvas)
        }
    }
}
