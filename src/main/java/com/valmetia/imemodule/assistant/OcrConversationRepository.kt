/*
 * Recognizes a captured screen as conversation context and delivers a Result to the callback.
 */
package com.valmetia.imemodule.assistant

interface OcrConversationRepository {
    fun recognize(
        screen: ScreenshotCaptureCoordinator.CapturedScreen,
        callback: (Result<ScreenshotOcrContext>) -> Unit
    )
}
