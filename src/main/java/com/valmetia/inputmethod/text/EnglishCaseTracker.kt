/*
 * Stores the case of each typed key in order, with null for non-letter keys, and reapplies that
 * pattern letter by letter to candidate text. Callers must report every keystroke and deletion so
 * the pattern stays aligned with the input.
 */
package com.valmetia.inputmethod.text

class EnglishCaseTracker {
    private val keyCases = ArrayList<Boolean?>(32)

    fun recordLetter(character: Char) {
        keyCases.add(character.isUpperCase())
    }

    fun recordNonLetter() {
        keyCases.add(null)
    }

    fun deleteLastKey() {
        keyCases.removeLastOrNull()
    }

    fun clear() {
        keyCases.clear()
    }

    fun applyToChineseLatinCandidate(text: String): String {
        // Leave candidates containing non-ASCII letters (e.g. Chinese characters) untouched
        if (text.any { character -> character.isLetter() && character !in 'a'..'z' && character !in 'A'..'Z' }) {
            return text
        }
        return applyTo(text)
    }

    fun applyTo(text: String): String {
        // Non-letter keys are dropped, so the nth letter of the text takes the case of the nth
        // typed letter; keys "H", "1", "i" give [true, false].
        val letterCases = keyCases.filterNotNull()
        if (letterCases.isEmpty()) {
            return text
        }
        var letterIndex = 0
        return buildString(text.length) {
            text.forEach { character ->
                if (character.isLetter()) {
                    // Letters past the recorded keys are lowercased.
                    val uppercase = letterCases.getOrElse(letterIndex++) { false }
                    append(if (uppercase) character.uppercaseChar() else character.lowercaseChar())
                } else {
                    append(character)
                }
            }
        }
    }
}
