/*
 * Carries an image's width, height, recognized lines, elapsed milliseconds and optional visual
 * evidence.
 */
package com.valmetia.imemodule.communication.ocr

import com.valmetia.imemodule.communication.model.ChatVisualEvidence

data class OcrDocument(
    val width: Int,
    val height: Int,
    val lines: List<OcrLine>,
    val elapsedMs: Long,
    val visualEvidence: ChatVisualEvidence? = null
)
