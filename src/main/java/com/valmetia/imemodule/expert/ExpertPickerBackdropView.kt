/*
 * Builds a non-interactive picker background with two children. The first is a base image whose
 * height tracks the width at a fixed ratio. The second is a clipped strip holding a taller
 * highlight image, and that strip sweeps sideways. The sweep starts only after the highlight image
 * reports ready, and only while the view is attached, shown and laid out. Each of the attach,
 * visibility and ready callbacks posts a start attempt, and the guard in startHighlight makes
 * repeated attempts no-ops. Hiding or detaching the view cancels and clears the animator, so a
 * later show starts a fresh one.
 */
package com.valmetia.imemodule.expert

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.valmetia.imemodule.images.CdnImageLoader
import com.valmetia.imemodule.images.CdnImages
import kotlin.ranges.coerceIn

/**
 * Expert picker background.
 *
 * The artwork is loaded from the CDN; the highlight animation runs only while the view is
 * attached and shown, and is cancelled otherwise.
 */
class ExpertPickerBackdropView(context: Context) : FrameLayout(context) {
    /**
     * Non-null only while a sweep runs, and it also serves as the guard against starting twice.
     */
    private var highlightAnimator: ValueAnimator? = null
    /**
     * Set by the loader callback, and false until the highlight image reports ready.
     */
    private var highlightReady = false

    init {
        setBackgroundColor(Color.rgb(247, 248, 250))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false

        val content = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            alpha = 1f
        }
        CdnImageLoader.load(content, CdnImages.url("expert_picker_background"), 1024)
        // Height starts at 0 and is set in onMeasure from the width.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP))

        val glowLayer = object : FrameLayout(context) {
            private val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG)

            override fun dispatchDraw(canvas: Canvas) {
                // The offscreen layer makes the DST_IN pass below mask only this container's
                // children, not what is already drawn beneath.
                val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
                super.dispatchDraw(canvas)
                fadePaint.shader = LinearGradient(
                    0f, height * 0.45f, 0f, height.toFloat(),
                    Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP
                )
                // DST_IN scales the drawn pixels by the gradient's alpha. They stay opaque down to
                // 45% of the height, then fade to clear at the bottom. Example: at a height of 160
                // px the fade runs from y=72 to y=160.
                fadePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
                canvas.restoreToCount(save)
            }
        }.apply {
            clipChildren = true
            alpha = 0f
        }
        val glow = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        CdnImageLoader.load(glow, CdnImages.url("expert_picker_highlight"), 1024, 0) { ready ->
            highlightReady = ready
            // The callback may arrive before attach or layout; posting defers the attempt, and the
            // guard checks state when it runs.
            if (ready) post { startHighlight() }
        }
        // The 960 dp image is shifted up 720 dp, so the 160 dp strip shows only its band from 720
        // to 880 dp and clips the rest.
        glowLayer.addView(glow, LayoutParams(dp(480), dp(960), Gravity.TOP or Gravity.START).apply { topMargin = -dp(720) })
        addView(
            glowLayer,
            LayoutParams(dp(480), dp(160), Gravity.TOP or Gravity.START)
        )
    }

    private fun startHighlight() {
        // A posted attempt that fails any check just returns; it is retried only when another
        // callback posts again.
        if (!highlightReady || !isAttachedToWindow || !isShown || width == 0 || highlightAnimator != null) return
        // Index 1 is the glow strip container, added second, so the sweep moves and fades the
        // whole strip rather than the image inside it.
        val glow = getChildAt(1)
        highlightAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 8_000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                // Example: a 480 px strip in a 400 px wide view travels from x=-96 to x=320 px
                // every 8 s.
                val start = -glow.width * 0.20f
                val end = width * 0.80f
                glow.translationX = start + (end - start) * progress
                // Alpha stays at 1 until 45% of the cycle, then falls linearly to 0. At progress
                // 0.725 it is 0.5.
                glow.alpha = when {
                    progress < 0.45f -> 1f
                    else -> ((1f - progress) / 0.55f).coerceIn(0f, 1f)
                }
            }
            start()
        }
    }

    private fun stopHighlight() {
        highlightAnimator?.cancel()
        highlightAnimator = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { startHighlight() }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also checks every ancestor, so hiding any parent stops the sweep, and showing it
        // again posts a restart.
        if (isShown) post { startHighlight() } else stopHighlight()
    }

    override fun onDetachedFromWindow() {
        // Cancelling on detach stops the infinite animator from running and updating a detached
        // view.
        stopHighlight()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The base image height follows the width at 676:758, so a width of 758 px gives 676 px.
        // It is set before super so the child is measured with it.
        val height = (MeasureSpec.getSize(widthMeasureSpec) * 676f / 758f).toInt()
        getChildAt(0).layoutParams.height = height
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
