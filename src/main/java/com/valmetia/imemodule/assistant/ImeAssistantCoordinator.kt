/*
 * Runs the reply-suggestion flow for the input-method panel. open checks the capture policy,
 * captures a screenshot, runs OCR and requires a non-blank customer; it then stores the recognised
 * context and asks the client for suggestions. Listener state moves from CAPTURING to GENERATING,
 * then to SHOWING or ERROR. Every entry point increments the generation counter, and each callback
 * compares its captured value against it. Because of this, results from a superseded or closed run
 * are dropped rather than reaching the listener.
 */
package com.valmetia.imemodule.assistant

import java.util.UUID

class ImeAssistantCoordinator(
    private val capturePolicy: CapturePolicy,
    private val screenshotCapture: ScreenshotCaptureCoordinator,
    private val ocrRepository: OcrConversationRepository,
    private val assistantClient: ImeAssistantClient,
    private val profileUpdateApplier: ProfileUpdateApplier,
    private val listener: Listener
) {
    interface Listener {
        fun onStateChanged(state: AssistantPanelState)
        fun onSuggestions(suggestions: List<AssistantSuggestion>)
        fun onError(failure: AssistantFailure)
    }

    // Bumped on every open/regenerate/close so callbacks from older runs are ignored.
    private var generation = 0L
    /**
     * The last OCR result that had a non-blank customer. regenerate reuses it without a new
     * capture, and close clears it.
     */
    private var context: ScreenshotOcrContext? = null

    fun open() {
        // Example: open sets generation to 1. If close runs before the capture returns, generation
        // becomes 2, and that capture callback (current 1) stops silently.
        val current = ++generation
        if (!capturePolicy.canCapture(WECHAT_PACKAGE, CHAT_PAGE)) {
            fail(current, AssistantErrorCode.UNSUPPORTED_PAGE, "当前页面暂不支持")
            return
        }
        listener.onStateChanged(AssistantPanelState.CAPTURING)
        screenshotCapture.start()
        screenshotCapture.capture { captureResult ->
            if (current != generation) return@capture
            // The explicit return matters: without it, the getOrThrow below would rethrow the
            // capture failure.
            captureResult.onFailure {
                fail(current, AssistantErrorCode.OCR_UNAVAILABLE, "暂时无法获取当前聊天")
                return@capture
            }
            ocrRepository.recognize(captureResult.getOrThrow()) { ocrResult ->
                if (current != generation) return@recognize
                ocrResult.fold(
                    onSuccess = { recognized ->
                        if (recognized.customer.isNullOrBlank()) {
                            // The context is not updated on this path, so no suggestions are
                            // requested for this capture.
                            fail(current, AssistantErrorCode.CUSTOMER_UNMATCHED, "未识别到对方消息")
                        } else {
                            context = recognized
                            generate(current, recognized, null)
                        }
                    },
                    onFailure = {
                        fail(current, AssistantErrorCode.OCR_UNAVAILABLE, "暂时无法识别当前聊天")
                    }
                )
            }
        }
    }

    /**
     * With no stored context, it falls back to a full open, and the instruction is discarded.
     */
    fun regenerate(instruction: String?) {
        val recognized = context
        if (recognized == null) {
            open()
            return
        }
        // A new generation makes any pending reply from the previous request stale.
        val current = ++generation
        generate(current, recognized, instruction)
    }

    fun close() {
        // Incrementing the counter also silences a fail from an in-flight callback, so nothing
        // follows the IDLE state.
        generation++
        context = null
        screenshotCapture.stop()
        listener.onStateChanged(AssistantPanelState.IDLE)
    }

    private fun generate(
        current: Long,
        recognized: ScreenshotOcrContext,
        instruction: String?
    ) {
        listener.onStateChanged(AssistantPanelState.GENERATING)
        // Built with positional arguments. The summary uses empty strings for a missing customer
        // or latest reply. The instruction is cut to its first 300 characters: 500 characters
        // become 300, and null stays null. A fresh UUID is drawn on every call, including
        // regenerate.
        val request = ImeAssistantGenerateRequest(
            recognized.messages,
            "客户：${recognized.customer.orEmpty()}；最近回复：${recognized.latestReply.orEmpty()}",
            emptyList(),
            emptyList(),
            "自然、耐心、低 AI 感",
            instruction?.take(300),
            UUID.randomUUID().toString(),
            "minimum_required_no_store"
        )
        assistantClient.generate(request) { result ->
            if (current != generation) return@generate
            result.fold(
                onSuccess = { response ->
                    if (response.suggestions.size != 3 || response.suggestions.any { it.text.isBlank() }) {
                        fail(current, AssistantErrorCode.MODEL_SCHEMA_INVALID, "生成结果格式异常，请重试")
                    } else {
                        // The profile update is applied only when present and marked shouldUpdate,
                        // and before the panel switches to SHOWING.
                        response.profileUpdate?.takeIf { it.shouldUpdate }?.let(profileUpdateApplier::apply)
                        listener.onStateChanged(AssistantPanelState.SHOWING)
                        listener.onSuggestions(response.suggestions)
                    }
                },
                onFailure = {
                    fail(current, AssistantErrorCode.MODEL_TIMEOUT, "生成超时，请重试")
                }
            )
        }
    }

    private fun fail(current: Long, code: AssistantErrorCode, message: String) {
        // This repeats the stale-run check, so a superseded run never reaches ERROR. The listener
        // sees the ERROR state before the failure details.
        if (current != generation) return
        listener.onStateChanged(AssistantPanelState.ERROR)
        listener.onError(AssistantFailure(code, message))
    }

    companion object {
        /**
         * Fixed package and page passed to the capture policy.
         */
        const val WECHAT_PACKAGE = "com.tencent.mm"
        const val CHAT_PAGE = "chat"
    }
}
