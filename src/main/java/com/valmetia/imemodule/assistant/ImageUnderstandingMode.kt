/*
 * Two image-understanding modes, each carrying a persisted string value plus a display title and
 * description; fromValue turns a stored string back into a mode.
 */
package com.valmetia.imemodule.assistant

enum class ImageUnderstandingMode(
    val value: String,
    val title: String,
    val description: String
) {
    VOLC_OCR(
        value = "volc_ocr",
        title = "模式1",
        description = "适合微信一对一聊天。"
    ),
    DIFY_VISION(
        value = "dify_vision",
        title = "模式2",
        description = "适合多种应用与交流场景。"
    );

    companion object {
        /**
         * Matches on value exactly, so null, an unknown string or different casing, such as
         * "VOLC_OCR", all fall back to DIFY_VISION.
         */
        fun fromValue(value: String?): ImageUnderstandingMode =
            entries.firstOrNull { it.value == value } ?: DIFY_VISION
    }
}
