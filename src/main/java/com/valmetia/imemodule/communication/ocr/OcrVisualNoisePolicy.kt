/*
 * Applies three fixed Chinese phrase replacements to text, one after another.
 */
package com.valmetia.imemodule.communication.ocr

object OcrVisualNoisePolicy {
    fun normalizeCommonChineseConfusions(text: String): String = text
        .replace("检测測", "检测")
        .replace("檢測测", "检测")
        .replace("免费抽拒活动", "免费抽奖活动")
}
