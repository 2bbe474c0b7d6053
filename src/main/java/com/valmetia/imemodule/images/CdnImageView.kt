/*
 * Shows one catalogued image, chosen by the view's String tag, and draws a centred status line in
 * its place until loading succeeds. Attaching the view starts a load through CdnImageLoader. The
 * callback clears the status on success or adds a tap-to-retry listener on failure, then redraws.
 * Measuring uses the catalogued width and height to set a wrap_content height from the given
 * width, so space is reserved before the bytes arrive.
 */
package com.valmetia.imemodule.images

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView

class CdnImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    private val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(110, 116, 128)
        textSize = 12f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    /**
     * An empty status means the image has loaded, and onDraw then draws the image. Any other text
     * is drawn instead of the image.
     */
    private var status = "图片加载中…"

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadImage()
    }

    private fun loadImage() {
        // If the tag is not a String or not a known key, nothing loads and the loading text stays.
        val image = CdnImages.images[tag as? String] ?: return
        status = "图片加载中…"
        // Removing the listener stops a tap from starting a second load while one is already
        // running.
        setOnClickListener(null)
        CdnImageLoader.load(this, image.url) { loaded ->
            status = if (loaded) "" else "图片未加载，点击重试"
            if (!loaded) setOnClickListener { loadImage() }
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val image = CdnImages.images[tag as? String]
        if (image != null && layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT &&
            MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        ) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
            // The product is computed as a Long so it cannot overflow an Int. For example, a 1080
            // × 649 image at 1080 px content width gets 649 px plus vertical padding.
            val height = (contentWidth.toLong() * image.height / image.width).toInt() + paddingTop + paddingBottom
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (status.isEmpty()) super.onDraw(canvas)
        else {
            // Caps the text size at one fifteenth of the view width, so a 150 px wide view gets
            // text of at most 10 px. The size is restored after drawing, so the next frame starts
            // from the 12sp setting.
            val maxSize = width / 15f
            val fittedSize = if (statusPaint.textSize > maxSize) maxSize else statusPaint.textSize
            val original = statusPaint.textSize
            statusPaint.textSize = fittedSize
            canvas.drawText(status, width / 2f, height / 2f, statusPaint)
            statusPaint.textSize = original
        }
    }
}
