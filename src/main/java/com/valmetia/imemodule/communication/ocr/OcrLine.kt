/*
 * One recognized text line with its bounds, its confidence and a direction hint that defaults to
 * UNKNOWN.
 */
package com.valmetia.imemodule.communication.ocr

import android.graphics.Rect
import com.valmetia.imemodule.communication.model.MessageDirection

data class OcrLine(
    val text: String,
    val bounds: Rect,
    val confidence: Float,
    val directionHint: MessageDirection = MessageDirection.UNKNOWN
)
