/*
 * Shows one swipe mode as a static Lottie preview, chosen by mode and held at its last frame. The
 * preview sits 3dp inside an 11dp-rounded frame whose 1dp border is blue when selected. The inner
 * view clips its drawing to an 8dp rounded rectangle, and onMeasure derives the height from the
 * given width.
 */
package com.valmetia.imemodule.view.preference

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.behavior.SwipeInputMode

internal class SwipeModeThumbnail(
    context: Context,
    mode: SwipeInputMode,
    selected: Boolean,
    blue: Int,
) : FrameLayout(context) {
    /**
     * Clips each draw so the animation content cannot paint past the 8dp corners of the preview's
     * background.
     */
    private val preview = object : LottieAnimationView(context) {
        private val roundedClip = Path()

        override fun onDraw(canvas: Canvas) {
            // Saving and restoring to this count keeps the clip from affecting anything drawn
            // after this view.
            val checkpoint = canvas.save()
            // The path is reused but rebuilt on every draw, so it follows the current width and
            // height.
            roundedClip.reset()
            roundedClip.addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                dp(8).toFloat(),
                dp(8).toFloat(),
                Path.Direction.CW,
            )
            canvas.clipPath(roundedClip)
            super.onDraw(canvas)
            canvas.restoreToCount(checkpoint)
        }
    }

    init {
        preview.background = GradientDrawable().apply {
            setColor(0xFFF3F3F3.toInt())
            cornerRadius = dp(8).toFloat()
        }
        preview.clipToOutline = true
        preview.setAnimation(
            if (mode == SwipeInputMode.NUMBERS_ONLY) {
                R.raw.swipe_preview_numbers_only
            } else {
                R.raw.swipe_preview_numbers_symbols
            },
        )
        // No playback is started, so the thumbnail stays on the final frame.
        preview.setProgress(1f)
        // Kept out of accessibility because the settings view puts the description on the
        // thumbnail itself.
        preview.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        val previewInset = dp(3)
        setPadding(previewInset, previewInset, previewInset, previewInset)
        background = GradientDrawable().apply {
            setColor(0)
            cornerRadius = dp(11).toFloat()
            // An unselected thumbnail still gets a 1dp stroke, but in color 0, which is fully
            // transparent. The preview's size and position therefore stay the same when the
            // selection changes.
            setStroke(dp(1), if (selected) blue else 0)
        }
        addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    // 按预览素材原始比例约束高度。
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        // For a 432px width at density 2, padding is 6px per side, so the content is 420px wide
        // and 420×240/426 = 236.6 truncates to 236. The exact height passed on is 248.
        val contentHeight = (contentWidth * 240f / 426f).toInt()
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                contentHeight + paddingTop + paddingBottom,
                MeasureSpec.EXACTLY,
            ),
        )
    }

    /**
     * Uses the same truncating dp conversion as the settings view.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
