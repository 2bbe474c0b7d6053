/*
 * A selectable card with a thumbnail on top and a row below it that holds a custom-drawn radio
 * circle and a title. The whole view is the clickable and focusable target, and its title is its
 * accessibility description. The setSelected override passes the selection to the thumbnail, the
 * radio and the label colour, so all three always match. The init block sets the starting state to
 * unselected.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valmetia.imemodule.R

class ThemeModeChoiceView(
    context: Context,
    title: String,
    dark: Boolean?,
) : LinearLayout(context) {
    private val blue = ContextCompat.getColor(context, R.color.zb_blue)
    private val thumbnail = KeyboardModeThumbnail(context, dark, blue)
    private val radio = object : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            // The radius is half the shorter side minus 1dp, so the 1.5dp stroke is not clipped at
            // the edge. In the 18dp box that gives a radius of 8dp.
            val center = width.coerceAtMost(height) / 2f - dp(1)
            // When selected, the circle is a filled blue disc. When unselected, it is only an
            // outline in a fixed colour.
            paint.style = if (isSelected) Paint.Style.FILL else Paint.Style.STROKE
            paint.strokeWidth = dp(1.5f)
            paint.color = if (isSelected) blue else 0xFFE5E5E5.toInt()
            canvas.drawCircle(width / 2f, height / 2f, center, paint)
            // The white check mark uses coordinates given as fractions of the view size, so it
            // scales with the box.
            if (isSelected) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = dp(2)
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                paint.color = 0xFFFFFFFF.toInt()
                canvas.drawPath(
                    Path().apply {
                        moveTo(width * 0.29f, height * 0.51f)
                        lineTo(width * 0.44f, height * 0.66f)
                        lineTo(width * 0.73f, height * 0.35f)
                    },
                    paint,
                )
            }
        }
    }
    private val label = TextView(context).apply {
        text = title
        textSize = 13f
        setSingleLine()
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        // The label is hidden from accessibility because the parent's contentDescription already
        // holds the title, which avoids a double announcement.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        contentDescription = title
        addView(
            thumbnail,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                addView(radio, LayoutParams(dp(18).toInt(), dp(18).toInt()))
                addView(
                    label,
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                        marginStart = dp(4).toInt()
                    },
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(38).toInt()),
        )
        // This runs after the property initializers, so the children already exist when the
        // override reaches them. It also gives the label its unselected colour from the start.
        isSelected = false
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        thumbnail.isSelected = selected
        thumbnail.invalidate()
        radio.isSelected = selected
        radio.invalidate()
        label.setTextColor(if (selected) blue else 0xFF808080.toInt())
    }

    /**
     * Returns pixels as a float, and callers truncate with toInt for layout sizes. For example,
     * 18dp at density 2.75 gives 49.5, which becomes 49px.
     */
    private fun dp(value: Number) = value.toFloat() * resources.displayMetrics.density
}
