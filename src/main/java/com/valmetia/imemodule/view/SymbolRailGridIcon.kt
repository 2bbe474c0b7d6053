/*
 * Draws up to four strings as text in a two-by-two grid inside a small density-scaled inset, one
 * string per cell. The text color is taken from the active theme each time the view draws.
 */
package com.valmetia.imemodule.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import com.valmetia.imemodule.data.theme.ThemeManager

/** Draws up to four glyphs in a 2x2 grid. */
class SymbolRailGridIcon(
    context: Context,
    values: List<String>,
) : View(context) {
    /**
     * Entries past the fourth are dropped. With fewer than four, the cells fill row by row from
     * the top left and the rest stay empty.
     */
    private val glyphs = values.take(4)

    private val inset = 4f * resources.displayMetrics.density

    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 9f * resources.displayMetrics.scaledDensity
        }

    init {
        contentDescription = glyphs.joinToString(separator = "")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The color is read on every draw, so a theme change shows up on the next redraw.
        paint.color = ThemeManager.getActiveTheme().keyTextColor
        val cellWidth = (width - inset * 2f) / 2f
        val cellHeight = (height - inset * 2f) / 2f
        // This is the shift from a cell's vertical center to the text baseline that centers the
        // glyphs vertically. Ascent is negative, so an ascent of -9 and a descent of 3 give 3.
        val baseline = -(paint.ascent() + paint.descent()) / 2f
        glyphs.forEachIndexed { index, text ->
            val x = inset + cellWidth * (index % 2 + 0.5f)
            // Each index maps to column index % 2 and row index / 2, so index 3 is drawn at the
            // center of the bottom-right cell.
            val y = inset + cellHeight * (index / 2 + 0.5f) + baseline
            canvas.drawText(text, x, y, paint)
        }
    }
}
