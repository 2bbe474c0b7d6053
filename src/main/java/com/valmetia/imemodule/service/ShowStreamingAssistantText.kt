package com.valmetia.imemodule.service

/**
 * This runs once per streamed token, and each call checks the generation again.
 */
internal fun ImeService.showStreamingAssistantText(generation: Long, partial: String) {
    // Ignore partial output belonging to an outdated generation
    if (generation == assistantGenerationToken) {
        mInputView.showAssistantStreamingText(partial)
    }
}
