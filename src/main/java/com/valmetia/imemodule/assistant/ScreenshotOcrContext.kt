/*
 * Recognized chat context with an optional customer and latest reply, parsed messages and capture
 * time.
 */
package com.valmetia.imemodule.assistant

data class ScreenshotOcrContext(
    val customer: String?,
    val latestReply: String?,
    val messages: List<ConversationMessage>,
    val capturedAt: Long
)
