package com.valmetia.imemodule.communication.capture

import android.graphics.Bitmap
import kotlin.math.roundToInt

object ScreenshotCropper {
    /**
     * Returns null when the crop is unusable. The slice spans the full width, from the content top
     * down to the IME top.
     */
    fun cropAboveIme(screenshot: Bitmap, request: CommunicationCaptureRequest): Bitmap? {
        val bounds = calculateCropBounds(
            screenshotHeight = screenshot.height,
            screenHeight = request.screenHeight,
            contentTopOnScreen = request.contentTopOnScreen,
            imeTopOnScreen = request.imeTopOnScreen,
        ) ?: return null
        return Bitmap.createBitmap(
            screenshot,
            0,
            bounds.top,
            screenshot.width,
            bounds.height,
        )
    }

    internal fun calculateCropBounds(
        screenshotHeight: Int,
        screenHeight: Int,
        contentTopOnScreen: Int,
        imeTopOnScreen: Int,
    ): VerticalCropBounds? {
        // Screen coordinates are scaled to screenshot pixels. For example, screenshot 1200 high,
        // screen 2400, content top 100 gives 50.
        val top = calculateMappedY(screenshotHeight, screenHeight, contentTopOnScreen)?.coerceIn(
            0,
            screenshotHeight,
        ) ?: return null
        val bottom = calculateCropBottom(screenshotHeight, screenHeight, imeTopOnScreen) ?: return null
        // The slice must be at least a fifth of the screenshot height. With an IME top of 1600,
        // the bottom is 800 and 800-50=750 ≥ 240, so the bounds are (50, 800).
        return if (bottom > top && bottom - top >= screenshotHeight / 5) {
            VerticalCropBounds(top, bottom)
        } else {
            null
        }
    }

    internal fun calculateCropBottom(
        screenshotHeight: Int,
        screenHeight: Int,
        imeTopOnScreen: Int,
    ): Int? {
        // An IME top of zero or less is rejected.
        if (screenshotHeight <= 0 || screenHeight <= 0 || imeTopOnScreen <= 0) return null
        val mapped = (imeTopOnScreen.toDouble() * screenshotHeight / screenHeight)
            .roundToInt()
            .coerceIn(0, screenshotHeight)
        // A bottom above a fifth of the height leaves too little content, so it is rejected.
        return if (mapped >= screenshotHeight / 5) mapped else null
    }

    private fun calculateMappedY(masterHeight: Int, screenHeight: Int, yOnScreen: Int): Int? {
        // Negative y is rejected, but zero is accepted.
        if (masterHeight <= 0 || screenHeight <= 0 || yOnScreen < 0) return null
        return (yOnScreen.toDouble() * masterHeight / screenHeight).roundToInt()
    }
}
