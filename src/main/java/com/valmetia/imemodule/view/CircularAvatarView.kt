/*
 * Rebuilds the clip circle on each size change and applies it around every draw.
 */
package com.valmetia.imemodule.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * Clips its drawing to a circle through one cached path.
 */
internal class CircularAvatarView(context: Context) : AppCompatImageView(context) {
    private val circle = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        circle.reset()
        // The radius uses the shorter side, so a 100x60 view gets a circle of radius 30 centred at
        // (50, 30).
        circle.addCircle(w / 2f, h / 2f, min(w, h) / 2f, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        val checkpoint = canvas.save()
        canvas.clipPath(circle)
        super.draw(canvas)
        canvas.restoreToCount(checkpoint)
    }
}
