package com.valmetia.inputmethod

/**
 * Rules for finding an already saved phrase from the full raw composition or
 * its confirmed Chinese prefix.
 */
object CommonPhraseQuickMatchPolicy {
    const val MIN_TRIGGER_LENGTH = 3

    fun quickCodePrefix(rawInput: String): String? {
        // Apostrophes are removed before the length check, so "ab'c" qualifies as "abc".
        val value = rawInput
            .replace("'", "")
            .trim()
            .lowercase()
        return value.takeIf { it.length >= MIN_TRIGGER_LENGTH && it.all(Char::isLetterOrDigit) }
    }

    fun contentPrefix(firstCandidate: String): String? {
        val value = firstCandidate.trim().take(MIN_TRIGGER_LENGTH)
        // The first three characters must all be Han: "你好吗啊" gives "你好吗", while "你a好" gives null.
        return value.takeIf { it.length == MIN_TRIGGER_LENGTH && it.all(::isHanCharacter) }
    }

    private fun isHanCharacter(character: Char): Boolean =
        character in '\u3400'..'\u4DBF' ||
            character in '\u4E00'..'\u9FFF' ||
            character in '\uF900'..'\uFAFF'
}
