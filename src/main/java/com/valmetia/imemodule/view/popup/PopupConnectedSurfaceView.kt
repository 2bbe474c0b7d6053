/*
 * Paints one closed path made of a rounded rectangle body and a triangular pointer below it,
 * filled with a color that can be changed later and optionally outlined. The body fills the top
 * bodyHeight pixels, and the pointer tip reaches the bottom of the view. The pointer base spans
 * connectorLeft to connectorLeft + connectorWidth, clamped to stay clear of the rounded corners.
 * The path is rebuilt from the current size on every draw.
 */
package com.valmetia.imemodule.view.popup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draws the rounded popup body and its pointer as one surface.
 * An optional stroke outlines the shape.
 */
class PopupConnectedSurfaceView(
    context: Context,
    fillColor: Int,
    private val cornerRadius: Float,
    private val bodyHeight: Int,
    private val connectorLeft: Int,
    private val connectorWidth: Int,
    strokeColor: Int = Color.TRANSPARENT,
    private val strokeWidth: Float = 0f,
) : View(context) {
    private val fillPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = fillColor
        }
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            color = strokeColor
            strokeWidth = this@PopupConnectedSurfaceView.strokeWidth
        }
    private val path = Path()

    fun setSurfaceColor(color: Int) {
        // Skips the invalidate when the color is unchanged.
        if (fillPaint.color == color) return
        fillPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0 || bodyHeight <= 0) return
        // Insetting by half the stroke width keeps the centered stroke inside the view bounds.
        val inset = strokeWidth / 2f
        val left = inset
        val top = inset
        val right = width - inset
        // When stroke insets exceed the body height, keep the rounded corners geometrically valid
        // instead of allowing an inverted Y range to produce an empty Path.
        val bodyBottom = (bodyHeight - 1f).coerceAtLeast(top)
        val pointerBottom = height - inset
        // The radius is capped at half the body width and half its height so opposite corner
        // curves never overlap. With no stroke, a radius of 12 on a bodyHeight of 21 becomes 10.
        val radius =
            cornerRadius
                .coerceAtMost(minOf((right - left) / 2f, (bodyBottom - top) / 2f))
                .coerceAtLeast(0f)
        // The pointer base is kept between the corner curves, and its end never comes before its
        // start. A connector lying outside the body therefore shrinks to zero width rather than
        // crossing itself.
        val connectorStart = connectorLeft.toFloat().coerceIn(left + radius, right - radius)
        val connectorEnd = (connectorLeft + connectorWidth).toFloat().coerceIn(connectorStart, right - radius)
        val connectorCenter = (connectorStart + connectorEnd) / 2f
        path.reset()
        path.moveTo(left + radius, top)
        path.lineTo(right - radius, top)
        // Each corner is a quadratic curve whose control point is the square corner itself.
        path.quadTo(right, top, right, top + radius)
        path.lineTo(right, bodyBottom - radius)
        path.quadTo(right, bodyBottom, right - radius, bodyBottom)
        path.lineTo(connectorEnd, bodyBottom)
        path.lineTo(connectorCenter, pointerBottom)
        path.lineTo(connectorStart, bodyBottom)
        path.lineTo(left + radius, bodyBottom)
        path.quadTo(left, bodyBottom, left, bodyBottom - radius)
        path.lineTo(left, top + radius)
        path.quadTo(left, top, left + radius, top)
        path.close()
        canvas.drawPath(path, fillPaint)
        // The stroke is drawn after the fill so it lies on top. It is drawn only when it has both
        // a width and a visible color.
        if (strokeWidth > 0f && strokePaint.color != Color.TRANSPARENT) {
            canvas.drawPath(path, strokePaint)
        }
    }
}
