/*
 * Declares start, capture and stop operations, where capture reports a CapturedScreen as a Result
 * and that screen's bitmap may be absent.
 */
package com.valmetia.imemodule.assistant

import android.graphics.Bitmap

interface ScreenshotCaptureCoordinator {
    fun start()
    fun capture(callback: (Result<CapturedScreen>) -> Unit)
    fun stop()

    data class CapturedScreen(
        val sourcePackage: String,
        val pageType: String,
        val capturedAt: Long,
        val bitmap: Bitmap? = null
    )
}
