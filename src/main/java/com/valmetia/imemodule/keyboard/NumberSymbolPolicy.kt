package com.valmetia.imemodule.keyboard

/**
 * Symbol rows of the number keyboard, with English or Chinese punctuation.
 */
object NumberSymbolPolicy {
    /**
     * Each row's two variants keep the same length and slot order, so the positions line up.
     */
    fun commonRow(english: Boolean): List<String> =
        if (english) listOf("-", "/", ":", "~", "(", ")", "...", "@", "\"", "'")
        else listOf("-", "/", "：", "～", "（", "）", "…", "@", "“", "”")

    fun punctuationRow(english: Boolean): List<String> =
        if (english) listOf(".", ",", ";", "?", "!", "\\")
        else listOf("。", "，", "、", "？", "！", ".")
}
