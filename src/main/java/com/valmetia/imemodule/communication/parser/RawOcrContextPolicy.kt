/*
 * Joins OCR block texts in reading order (top, then left), trimmed, skipping blank ones, one block
 * per line.
 */
package com.valmetia.imemodule.communication.parser

import com.valmetia.imemodule.communication.model.OcrTextBlock

object RawOcrContextPolicy {
    fun text(blocks: List<OcrTextBlock>): String = blocks
        .sortedWith(compareBy<OcrTextBlock> { it.box.top }.thenBy { it.box.left })
        .map { it.text.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(separator = "\n")
}
