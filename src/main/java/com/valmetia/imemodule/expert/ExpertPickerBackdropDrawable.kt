/*
 * Provides a picker background in two ways. A Drawable paints, on every draw, a flat base colour,
 * then a soft radial glow left of centre near the top, then a faint top-to-bottom wash. A
 * ViewGroup extension inserts an ExpertPickerBackdropView behind the root's existing children, but
 * returns an already tagged backdrop if there is one.
 */
package com.valmetia.imemodule.expert

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

/** Paints a light gradient surface at runtime without requiring a bitmap asset. */
class ExpertPickerBackdropDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // With a zero width the RadialGradient radius would be 0, which Android rejects, so empty
        // bounds draw nothing.
        if (bounds.width() <= 0 || bounds.height() <= 0) return
        val rect = RectF(bounds)
        canvas.drawColor(Color.rgb(244, 247, 250))
        // Example: 1000x2000 bounds at the origin give a centre of (360, 200) and a radius of 800.
        // The colour stops sit at 0, 42% and 100% of the radius, and the gradient is clamped
        // beyond that.
        paint.shader = RadialGradient(
            rect.centerX() * 0.72f,
            rect.top + rect.height() * 0.10f,
            rect.width() * 0.80f,
            intArrayOf(Color.argb(150, 191, 224, 255), Color.argb(72, 218, 239, 255), Color.TRANSPARENT),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)
        // This second pass covers the same rect: faint white at the top, clear at 52% of the
        // height, and faint grey-blue at the bottom, blended over the radial pass.
        paint.shader = LinearGradient(
            0f,
            rect.top,
            0f,
            rect.bottom,
            intArrayOf(Color.argb(45, 255, 255, 255), Color.TRANSPARENT, Color.argb(18, 211, 220, 232)),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, paint)
        // Drops the reference to the last gradient, since each draw builds new shaders anyway.
        paint.shader = null
    }

    /**
     * Alpha and the colour filter reach only the gradient passes, because drawColor does not use
     * this paint.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Drawable API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

fun ViewGroup.ensureExpertPickerBackdrop(): View {
    val root = this
    val tag = "expert_picker_backdrop"
    // findViewWithTag also searches descendants, so repeated calls reuse one backdrop per subtree.
    root.findViewWithTag<View>(tag)?.let { return it }
    return ExpertPickerBackdropView(root.context).apply {
        this.tag = tag
        // Inside a ConstraintLayout the view needs parent constraints to fill the root.
        val params = if (root is ConstraintLayout) ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        } else ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 puts the backdrop first in drawing order, behind all existing children.
        root.addView(this, 0, params)
    }
}
