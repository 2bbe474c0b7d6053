/*
 * Holds one immutable snapshot of the recognition panel: peer identity, current and saved
 * messages, load status and OCR details, with every field defaulting to empty, null or zero.
 */
package com.valmetia.imemodule.communication.ui

/**
 * 通讯识别结果面板模型。
 */
data class RecognitionPanelModel(
    val peerName: String = "",
    val userId: String = "",
    val avatarBytes: ByteArray? = null,
    val currentMessages: List<String> = emptyList(),
    val savedMessages: List<String> = emptyList(),
    val status: RecognitionPanelStatus = RecognitionPanelStatus.IDLE,
    val error: String? = null,
    /** 非阻断风险提示 */
    val warning: String? = null,
    /** 识别置信度 */
    val recognitionConfidence: Float = 0f,
    val persisted: Boolean = false,
    val ocrElapsedMs: Long = 0,
    /** 原始 OCR 文本 */
    val rawOcrText: String? = null,
    /** 截图上传后的 fileId */
    val screenshotUploadFileId: String? = null,
    /** 截图时间戳（epoch millis） */
    val capturedAtMillis: Long? = null,
) {
    /**
     * True if a name or id is non-blank or either message list has entries; avatar, status,
     * warning and OCR fields don't count.
     */
    val hasContent: Boolean
        get() = peerName.isNotBlank() || userId.isNotBlank() ||
            currentMessages.isNotEmpty() || savedMessages.isNotEmpty()
}
