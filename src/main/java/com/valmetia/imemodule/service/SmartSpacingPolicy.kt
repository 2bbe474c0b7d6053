/*
 * Walks the text one character at a time, comparing each with the character before it, starting
 * from the given preceding character, and adds a space at each enabled Han to ASCII letter or Han
 * to digit boundary.
 */
package com.valmetia.imemodule.service

/**
 * Inserts one ASCII space at script boundaries when the user has opted into spacing.
 * Chinese-English and Chinese-number spacing are independent.
 */
object SmartSpacingPolicy {
    fun apply(
        previous: Char?,
        text: String,
        chineseEnglishEnabled: Boolean,
        chineseNumberEnabled: Boolean
    ): String {
        if (text.isEmpty() || (!chineseEnglishEnabled && !chineseNumberEnabled)) return text
        val output = StringBuilder(text.length + 2)
        var left = previous
        for (current in text) {
            // With only Chinese-English on, previous '你' and text "abc中" give " abc 中", while a
            // null previous adds no leading space.
            if (shouldSeparateFrom(left, current, chineseEnglishEnabled, chineseNumberEnabled)) {
                output.append(' ')
            }
            output.append(current)
            left = current
        }
        return output.toString()
    }

    private fun shouldSeparateFrom(
        previous: Char?,
        current: Char,
        chineseEnglishEnabled: Boolean,
        chineseNumberEnabled: Boolean
    ): Boolean {
        // Adjacent whitespace suppresses the insertion, so a typed space is not doubled.
        if (previous == null || previous.isWhitespace() || current.isWhitespace()) return false
        val chineseEnglish = chineseEnglishEnabled &&
                ((previous.isHan() && current.isAsciiLetter()) || (previous.isAsciiLetter() && current.isHan()))
        // isDigit is Unicode-aware, so full-width digits count too, while letters must be ASCII.
        val chineseNumber = chineseNumberEnabled &&
                ((previous.isHan() && current.isDigit()) || (previous.isDigit() && current.isHan()))
        return chineseEnglish || chineseNumber
    }

    private fun Char.isHan(): Boolean = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN
    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
}
