/*
 * Decides whether English input should be capitalised at the start of a sentence, both for the
 * one-shot Shift state and for text being inserted.
 */
package com.valmetia.imemodule.service

/** 英文句首自动大写：仅在句首且文本首字母为小写字母时将其转为大写。 */
object EnglishAutoCapitalizePolicy {
    /** 句首时是否启用单次 Shift。 */
    fun shouldUseOneShotShift(
        textBeforeCursor: String,
        enabled: Boolean,
    ): Boolean = enabled && startsSentence(textBeforeCursor)

    fun apply(
        text: String,
        textBeforeCursor: String,
        enabled: Boolean,
    ): String {
        // Empty text is returned as it is.
        val firstLetter = text.firstOrNull() ?: return text
        // Only an ASCII a–z first letter is changed; other letters and symbols are left alone.
        if (!enabled || firstLetter !in 'a'..'z' || !startsSentence(textBeforeCursor)) return text
        return text.first().uppercaseChar() + text.substring(1)
    }

    private fun startsSentence(textBeforeCursor: String): Boolean {
        val context = textBeforeCursor.trimEnd()
        // After trailing whitespace is trimmed, empty context or a final ".", "!", "?", a
        // full-width mark or a newline counts as a sentence start; for example, "Hi. " does.
        return context.isEmpty() || context.last() in ".!?。！？\n"
    }
}
