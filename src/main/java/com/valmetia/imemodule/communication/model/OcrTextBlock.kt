/*
 * One recognized text box with its confidence and an optional direction hint, which defaults to
 * UNKNOWN.
 */
package com.valmetia.imemodule.communication.model

data class OcrTextBlock(
    val box: IntBox,
    val text: String,
    val confidence: Float,
    val directionHint: MessageDirection = MessageDirection.UNKNOWN,
)
